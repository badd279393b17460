/*
 * Carries a response code, message and list of estates, and implements Parcelable by hand so it
 * can move between Android components. Each nullable Int is written as a presence flag, 0 or 1,
 * and the value follows only when the flag is 1. createFromParcel must read fields in exactly the
 * order writeToParcel wrote them, so the two must always change together. The nested Estate
 * follows the same flag scheme and is written inline inside the list.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

data class  ApiUserEstateList(
    var code: Int? ,
    var msg: String?,
    var list: List<Estate?>? //列表内包含的那些小区
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel){
            // A null code writes only 0; code 200 writes 1, then 200.
            if(code == null) writeInt(0) else{writeInt(1);writeInt(code!!)};
            writeString(msg)
            if(list == null) writeInt(0) else{
                writeInt(1)
                // The count follows the presence flag, so the reader knows how many entries to
                // read.
                writeInt(list!!.size)
                for(item in list!!){
                    // Each entry has its own null flag. The item is written inline with no class
                    // name, so the reader calls Estate.createFromParcel directly.
                    if(item==null) writeInt(0) else{writeInt(1);item.writeToParcel(parcel, 0)}
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ApiUserEstateList> {
        override fun createFromParcel(parcel: Parcel): ApiUserEstateList {
            // Any nonzero flag counts as present, not just 1.
            val code: Int? = when(parcel.readInt()){0 -> null; else -> {parcel.readInt()}}
            val msg: String? = parcel.readString()
            var array: ArrayList<Estate?>? = null;
            // A size of 0 still gives an empty list rather than null, because the flag was 1.
            if(parcel.readInt() != 0){
                var listSize = parcel.readInt()
                array = ArrayList(listSize)
                while(listSize!=0){
                    if(parcel.readInt() == 0) array.add(null) else array.add(Estate.createFromParcel(parcel))
                    listSize--
                }
            }
            return ApiUserEstateList(code, msg, array)
        }

        override fun newArray(size: Int): Array<ApiUserEstateList?> {
            return arrayOfNulls(size)
        }
    }

    data class Estate(
        var estateName :String?,
        var estateId :Int?,
        var nodebbCategoryId: Int?
    ):Parcelable{

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel){
                // The field order here, name then id then category, must match the argument order
                // in createFromParcel.
                writeString(estateName)
                if(estateId == null) writeInt(0) else{writeInt(1);writeInt(estateId!!)}
                if(nodebbCategoryId == null) writeInt(0) else{writeInt(1);writeInt(nodebbCategoryId!!)}
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Estate> {
            override fun createFromParcel(parcel: Parcel): Estate {
                // Kotlin evaluates arguments left to right, so the reads happen in the order they
                // were written.
                return Estate(
                    parcel.readString(),
                    when (parcel.readInt()) { 0 -> null; else -> parcel.readInt()},
                    when (parcel.readInt()) { 0 -> null; else -> parcel.readInt()}
                )
            }

            override fun newArray(size: Int): Array<Estate?> {
                return arrayOfNulls(size)
            }
        }

    }
}
