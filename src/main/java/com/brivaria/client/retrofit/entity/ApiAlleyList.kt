/*
 * Moves a paged list of alleys between Android components by flattening it into a Parcel and
 * rebuilding it with the matching CREATOR. The outer object writes its code and then its Page
 * inline, and the Page writes its counters and then each Alley inline, with no length markers
 * between nested objects. Each reader must therefore consume values in exactly the order its
 * writer produced them. A nullable Int is stored as a flag of 1 followed by the value, or as a
 * single 0.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

data class ApiAlleyList(
    var code: Int?,
    var page: Page?
) : Parcelable {
    /**
     * Naming the companion CREATOR makes it the static CREATOR field that Android's Parcelable
     * mechanism looks up to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<ApiAlleyList?> {

        override fun createFromParcel(parcel: Parcel): ApiAlleyList = with(parcel) {
            ApiAlleyList(
                if (readInt() != 0) readInt() else null,
                if (readInt() != 0) Page.createFromParcel(this) else null
            )
        }

        /**
         * Slots start as null, matching the nullable element type.
         */
        override fun newArray(size: Int): Array<ApiAlleyList?> {
            return arrayOfNulls(size)
        }

    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            // For example, code 200 writes 1 then 200, and a null code writes only 0, which the
            // reader turns back into null.
            if (code != null) {
                writeInt(1)
                writeInt(code!!)
            } else writeInt(0)
            if (page != null) {
                writeInt(1)
                // The nested page shares this parcel, so its fields follow the presence flag
                // directly.
                page?.writeToParcel(dest, 0)
            } else writeInt(0)
        }
    }

    data class Page(
        var totalCount: Int?,
        var pageSize: Int?,
        var totalPage: Int?,
        var currPage: Int?,
        var list: List<Alley?>?
    ) : Parcelable {
        companion object CREATOR : Parcelable.Creator<Page?> {
            override fun createFromParcel(parcel: Parcel): Page = with(parcel) {
                Page(
                    if (readInt() != 0) readInt() else null,
                    if (readInt() != 0) readInt() else null,
                    if (readInt() != 0) readInt() else null,
                    if (readInt() != 0) readInt() else null,
                    if (readInt() != 0) {
                        // Size followed by a presence flag and data for each element
                        val size = parcel.readInt()
                        // For example, a list of one alley and one null writes 1, 2, 1, the
                        // alley's fields, and then 0, which this loop reads back in order.
                        ArrayList<Alley?>(size).apply {
                            repeat(size) {
                                add(if (parcel.readInt() != 0) Alley.createFromParcel(parcel) else null)
                            }
                        }
                    } else null
                )
            }

            override fun newArray(size: Int): Array<Page?> {
                return arrayOfNulls(size)
            }

        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.run {
                if (totalCount != null) {
                    writeInt(1)
                    writeInt(totalCount!!)
                } else writeInt(0)
                if (pageSize != null) {
                    writeInt(1)
                    writeInt(pageSize!!)
                } else writeInt(0)
                if (totalPage != null) {
                    writeInt(1)
                    writeInt(totalPage!!)
                } else writeInt(0)
                if (currPage != null) {
                    writeInt(1)
                    writeInt(currPage!!)
                } else writeInt(0)
                // The local copy lets the compiler smart-cast the mutable property.
                val items = list
                if (items != null) {
                    writeInt(1)
                    // Each element is followed by its own presence flag, so nulls inside the list
                    // survive the round trip.
                    writeInt(items.size)
                    for (item in items) {
                        if (item != null) {
                            writeInt(1)
                            item.writeToParcel(dest, 0)
                        } else writeInt(0)
                    }
                } else writeInt(0)
            }
        }

        data class Alley(
            var alleyId: Int?,
            var deptId: Int?,
            var alleyName: String?,
            var alleyCode: String?,
            var estateId: Int?,
            var estateName: String?,
            var createDate: String?
        ) : Parcelable {
            companion object CREATOR : Parcelable.Creator<Alley?> {

                override fun createFromParcel(parcel: Parcel): Alley = with(parcel) {
                    Alley(
                        if (readInt() != 0) readInt() else null,
                        if (readInt() != 0) readInt() else null,
                        readString(),
                        readString(),
                        if (readInt() != 0) readInt() else null,
                        readString(),
                        readString()
                    )
                }

                override fun newArray(size: Int): Array<Alley?> {
                    return arrayOfNulls(size)
                }

            }

            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.run {
                    if (alleyId != null){
                        writeInt(1)
                        writeInt(alleyId!!)
                    }else writeInt(0)
                    if (deptId != null){
                        writeInt(1)
                        writeInt(deptId!!)
                    }else writeInt(0)
                    // Strings need no presence flag because writeString records null itself and
                    // readString returns it.
                    writeString(alleyName)
                    writeString(alleyCode)
                    if (estateId != null){
                        writeInt(1)
                        writeInt(estateId!!)
                    }else writeInt(0)
                    writeString(estateName)
                    writeString(createDate)
                }
            }
        }
    }
}
