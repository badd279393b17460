/*
 * Models a paged notice response: a result code, optional page metadata and an optional list of
 * Info items. Only Info is Parcelable, so single notices can go through a Parcel but the page and
 * outer response cannot. Info's writer and its CREATOR must use the same field order.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

data class ApiNoticeList(
    val code: Int,
    val page: Page?
) {
    data class Page(
        val totalCount: Int,
        val pageSize: Int,
        val totalPage: Int,
        val currPage: Int,
        val list: List<Info>?
    ) {
        data class Info(
            val newsId: String,
            val title: String,
            val subTitle: String?,
            val content: String,
            val newsType: Int,
            val createDate: String
        ) : Parcelable {
            /**
             * Writes the six fields in declaration order. createFromParcel reads them back in
             * exactly this order, so reordering either side shifts every later field.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(newsId)
                parcel.writeString(title)
                parcel.writeString(subTitle)
                parcel.writeString(content)
                parcel.writeInt(newsType)
                parcel.writeString(createDate)
            }

            override fun describeContents(): Int {
                return 0
            }

            companion object CREATOR : Parcelable.Creator<Info> {
                override fun createFromParcel(parcel: Parcel): Info {
                    // subTitle is the only string read without !!, so it alone may be null. A null
                    // in any other string slot throws NullPointerException here.
                    return Info(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString(),
                        parcel.readString()!!,
                        parcel.readInt(),
                        parcel.readString()!!
                    )
                }

                override fun newArray(size: Int): Array<Info?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
