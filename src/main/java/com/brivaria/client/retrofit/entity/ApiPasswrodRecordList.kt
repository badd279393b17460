package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

data class ApiPasswrodRecordList(
    val code: Int,
    val list: List<PasswrodRecord>
) : Parcelable {
    data class PasswrodRecord(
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

        companion object CREATOR : Parcelable.Creator<PasswrodRecord> {
            /**
             * All three strings are asserted non-null, so a record written with a null field
             * throws on read.
             */
            override fun createFromParcel(parcel: Parcel): PasswrodRecord {
                return PasswrodRecord(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<PasswrodRecord?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Layout is code, then record count, then each record's three strings. Two records give code,
     * 2, then six strings.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeInt(list.size)
        list.forEach{
            it.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ApiPasswrodRecordList> {
        /**
         * Reads must follow the write layout: code, count, then exactly count records.
         */
        override fun createFromParcel(parcel: Parcel): ApiPasswrodRecordList {
            val code = parcel.readInt()
            val listSize = parcel.readInt()
            // The count is used as the initial capacity, so a negative value throws
            // IllegalArgumentException.
            val list = ArrayList<PasswrodRecord>(listSize)
            (0 until listSize).forEach {
                list.add(PasswrodRecord.createFromParcel(parcel))
            }
            return ApiPasswrodRecordList(code, list)
        }

        override fun newArray(size: Int): Array<ApiPasswrodRecordList?> {
            return arrayOfNulls(size)
        }
    }
}
