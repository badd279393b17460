/*
 * Holds a paged household listing and moves it through Android Parcels. ApiHouseholdList writes
 * its code and then a flagged Page. Page writes four flagged counters and then a flagged,
 * size-prefixed list of Household records, each writing its own fields. A nullable Int is stored
 * as a 1 or 0 flag, followed by the value only when the flag is 1, while strings go through
 * writeString directly. Each Parcel constructor reads fields in exactly the order its
 * writeToParcel writes them, so both sides must change together.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

data class ApiHouseholdList(val code: Int, val page: Page?) : Parcelable {
    /**
     * Reads the code and then a flag: a nonzero flag means a Page follows and is decoded in place
     * from the same parcel, while a zero gives a null page.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt().takeIf { it != 0 }?.let { Page.createFromParcel(parcel) }) {
    }

    /**
     * Writes the code, then either 1 followed by the Page's own fields or a single 0 when page is
     * null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        if (page != null) {
            parcel.writeInt(1)
            page.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    data class Page(
        val totalCount: Int?,
        val pageSize: Int?,
        val totalPage: Int?,
        val currPage: Int?,
        val list: List<Household>?
    ) : Parcelable {
        /**
         * Each nullable counter takes one int for the flag and a second only when the flag is
         * nonzero, so ints 1, 3, 0 give totalCount 3 and pageSize null, and leave the reader at
         * totalPage's flag.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
            parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
            parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
            parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
            parcel.readInt().takeIf { it != 0 }?.let {
                // the presence flag is followed by the element count
                val size = parcel.readInt()
                // Capacity is preset to the element count just read.
                ArrayList<Household>(size).apply {
                    // Counts down from size and decodes one Household per pass, so a count of 0
                    // gives an empty list rather than null.
                    var it1 = size;
                    while (it1 != 0) {
                        add(Household.createFromParcel(parcel));
                        it1--
                    }
                }
            }) {
        }

        /**
         * A list of two households is written as 1, then 2, then both records in order, after the
         * four counter pairs.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (totalCount != null) {
                parcel.writeInt(1)
                parcel.writeInt(totalCount)
            } else {
                parcel.writeInt(0)
            }
            if (pageSize != null) {
                parcel.writeInt(1)
                parcel.writeInt(pageSize)
            } else {
                parcel.writeInt(0)
            }
            if (totalPage != null) {
                parcel.writeInt(1)
                parcel.writeInt(totalPage)
            } else {
                parcel.writeInt(0)
            }
            if (currPage != null) {
                parcel.writeInt(1)
                parcel.writeInt(currPage)
            } else {
                parcel.writeInt(0)
            }
            // An empty list still writes 1 and a size of 0, which reads back as an empty list, not
            // null.
            if (list != null) {
                parcel.writeInt(1)
                parcel.writeInt(list.size)
                list.forEach {
                    it.writeToParcel(parcel, 0)
                }
            } else {
                parcel.writeInt(0)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Called by ApiHouseholdList's Parcel constructor to decode the nested page.
         */
        companion object CREATOR : Parcelable.Creator<Page> {
            override fun createFromParcel(parcel: Parcel): Page {
                return Page(parcel)
            }

            override fun newArray(size: Int): Array<Page?> {
                return arrayOfNulls(size)
            }
        }

        data class Household(
            val name: String,
            val customerType: Int,
            val createDate: String?,
            val houseHoldId: Int?,
            val appAuthOpen: String?,
            val totalDoorCardNumber: Int?,
            val buildingId: Int?,
            var enableNotice: Int = 0,
            val estateId: Int?,
            val expireDate: String?,
            val position: String?
        ) : Parcelable {
            /**
             * Reads in writeToParcel's order; name must have been written non-null, because the !!
             * throws on a null string, and customerType and enableNotice are plain ints with no
             * flag.
             */
            constructor(parcel: Parcel) : this(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
                parcel.readString(),
                parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
                parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
                parcel.readInt(),
                parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
                parcel.readString(),
                parcel.readString()
            )

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(name)
                parcel.writeInt(customerType)
                parcel.writeString(createDate)
                if (houseHoldId != null) {
                    parcel.writeInt(1)
                    parcel.writeInt(houseHoldId)
                } else {
                    parcel.writeInt(0)
                }
                parcel.writeString(appAuthOpen)
                if (totalDoorCardNumber != null) {
                    parcel.writeInt(1)
                    parcel.writeInt(totalDoorCardNumber)
                } else {
                    parcel.writeInt(0)
                }
                if (buildingId != null) {
                    parcel.writeInt(1)
                    parcel.writeInt(buildingId)
                } else {
                    parcel.writeInt(0)
                }
                // Written with no flag because enableNotice is a non-null Int.
                parcel.writeInt(enableNotice)
                if (estateId != null) {
                    parcel.writeInt(1)
                    parcel.writeInt(estateId)
                } else {
                    parcel.writeInt(0)
                }
                parcel.writeString(expireDate)
                parcel.writeString(position)
            }

            override fun describeContents(): Int {
                return 0
            }

            /**
             * Called by Page's list loop to decode each record.
             */
            companion object CREATOR : Parcelable.Creator<Household> {
                override fun createFromParcel(parcel: Parcel): Household {
                    return Household(parcel)
                }

                override fun newArray(size: Int): Array<Household?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Rebuilds the top-level response from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ApiHouseholdList> {
        override fun createFromParcel(parcel: Parcel): ApiHouseholdList {
            return ApiHouseholdList(parcel)
        }

        override fun newArray(size: Int): Array<ApiHouseholdList?> {
            return arrayOfNulls(size)
        }
    }
}
