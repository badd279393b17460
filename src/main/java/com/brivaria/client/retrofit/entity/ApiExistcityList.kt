/*
 * Holds a response code and a list of cities, each with a name, a numeric code and an areas
 * string, and lets both levels pass through Android Parcels. The outer writeToParcel writes the
 * code and the list behind presence flags, then hands each non-null City to City.writeToParcel.
 * The two createFromParcel methods read back in exactly that order, so writers and readers must
 * change field for field together.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

data class ApiExistcityList(
    var code: Int?,
    var citis: List<City?>?
) : Parcelable {
    data class City(
        var city: String?,
        var cityCode: Int?,
        var areas: String?
    ) : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(city)
            // Copying the mutable property into a local lets Kotlin smart-cast it to a non-null
            // Int before writeInt.
            val cityCode = cityCode
            if (cityCode != null) {
                parcel.writeInt(1)
                parcel.writeInt(cityCode)
            } else {
                parcel.writeInt(0)
            }
            parcel.writeString(areas)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<City> {
            override fun createFromParcel(parcel: Parcel): City {
                // Reads in write order: city, then a flag and cityCode, then areas; a 0 flag
                // yields a null cityCode.
                return City(
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readInt() else null,
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<City?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Each nullable value is preceded by a flag: 1 when present, 0 when null
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val code = code
        if (code != null) {
            parcel.writeInt(1)
            parcel.writeInt(code)
        } else {
            parcel.writeInt(0)
        }
        val citis = citis
        if (citis != null) {
            parcel.writeInt(1)
            // The size precedes the elements so the reader knows how many flagged entries follow;
            // for example, [A, null] writes 1, 2, 1, A's fields, 0.
            parcel.writeInt(citis.size)
            for (city in citis) {
                if (city != null) {
                    parcel.writeInt(1)
                    city.writeToParcel(parcel, 0)
                } else {
                    parcel.writeInt(0)
                }
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ApiExistcityList> {
        override fun createFromParcel(parcel: Parcel): ApiExistcityList {
            val code = if (parcel.readInt() != 0) parcel.readInt() else null
            var citis: ArrayList<City?>? = null
            if (parcel.readInt() != 0) {
                var size = parcel.readInt()
                citis = ArrayList(size)
                // Counts size down to zero; a size of 0 gives an empty list, unlike a 0 presence
                // flag, which leaves citis null.
                while (size != 0) {
                    // A 0 flag keeps a null slot, so element positions match the written list.
                    citis.add(if (parcel.readInt() != 0) City.createFromParcel(parcel) else null)
                    size--
                }
            }
            return ApiExistcityList(
                code = code,
                citis = citis
            )
        }

        override fun newArray(size: Int): Array<ApiExistcityList?> {
            return arrayOfNulls(size)
        }
    }

}
