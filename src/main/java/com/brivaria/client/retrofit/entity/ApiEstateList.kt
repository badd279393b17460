/*
 * Models an estate-list reply: a status code, a message and a page holding a list of estates, with
 * every field nullable. Only the innermost Estate is Parcelable, so it alone can travel in intent
 * extras. Its writeToParcel and its CREATOR must agree on a single layout, in which each nullable
 * int is preceded by a presence flag.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

data class ApiEstateList(
    var code: Int?,
    var msg: String?,
    var page: Page?
) {
    data class Page(
        var list: List<Estate>?
    ) {
        data class Estate(
            var estateId: Int?,
            var estateName: String?,
            var mustIdCard: Int?
        ) : Parcelable {
            companion object CREATOR : Parcelable.Creator<Estate?> {

                /**
                 * Reads must follow the order of writeToParcel: a flagged int, a string, a flagged
                 * int.
                 */
                override fun createFromParcel(parcel: Parcel): Estate = with(parcel) {
                    Estate(
                        if (readInt() != 0) readInt() else null,
                        readString(),
                        if (readInt() != 0) readInt() else null
                    )
                }

                override fun newArray(size: Int): Array<Estate?> {
                    return arrayOfNulls(size)
                }

            }

            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.run {
                    // A present id of 7 is written as 1 then 7, and a null id as 0 alone. On read,
                    // createFromParcel sees the 0 and skips the value read, which keeps the name
                    // string that follows aligned.
                    if (estateId != null){
                        writeInt(1)
                        writeInt(estateId!!)
                    }else writeInt(0)
                    writeString(estateName)
                    if (mustIdCard != null){
                        writeInt(1)
                        writeInt(mustIdCard!!)
                    }else writeInt(0)
                }
            }
        }
    }
}
