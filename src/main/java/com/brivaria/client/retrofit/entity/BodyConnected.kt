/*
 * Mutable, parcelable holder for a connected room's guid, mac, room number, picture, expiry time
 * and upload token.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BodyConnected(
    var guid: String = "",
    var mac: String = "",
    var roomNumber: String = "",
    //房间图片
    var pic: String = "",
    //过期时间
    var expireTime: Long = 0,
    //上传token
    var clientQiniuToken: String = ""
):Parcelable
