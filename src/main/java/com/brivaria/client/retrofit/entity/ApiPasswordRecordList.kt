/*
 * Models a response with a code and a list of password records, where both the list wrapper and
 * each record are Parcelable. The outer writer puts the code, then the list size, then each
 * record. The outer CREATOR reads the same sequence and uses the size to know how many records to
 * decode.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

data class ApiPasswordRecordList(
    val code: Int,
    val list: List<PasswordRecord>
) : Parcelable {
    data class PasswordRecord(
        val key :String,
        val _id : String,
        val createDate : String
    ):Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(key)
            parcel.writeString(_id)
            parcel.writeString(createDate)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<PasswordRecord> {
            override fun createFromParcel(parcel: Parcel): PasswordRecord {
                // Reads key, _id and createDate in the order the record writer used. A null in any
                // slot throws because of the !!.
                return PasswordRecord(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<PasswordRecord?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        // The size must come before the records so the reader knows how many to read. For example,
        // two records produce code, 2, then six strings.
        parcel.writeInt(list.size)
        list.forEach{
            it.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ApiPasswordRecordList> {
        override fun createFromParcel(parcel: Parcel): ApiPasswordRecordList {
            val code = parcel.readInt()
            val listSize = parcel.readInt()
            // Capacity is preset to the decoded size. A size of 0 skips the loop and yields an
            // empty list.
            val list = ArrayList<PasswordRecord>(listSize)
            (0 until listSize).forEach {
                list.add(PasswordRecord.createFromParcel(parcel))
            }
            return ApiPasswordRecordList(code, list)
        }

        override fun newArray(size: Int): Array<ApiPasswordRecordList?> {
            return arrayOfNulls(size)
        }
    }
}
