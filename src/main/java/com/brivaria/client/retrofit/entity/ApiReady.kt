/*
 * Mutable, all-nullable holder for a code, message, picture URL, room number, guid and mac.
 */
package com.brivaria.client.retrofit.entity

data class ApiReady(
    var code: Int?,
    var msg: String?,
    var picUrl: String?,
    var roomNumber: String?,
    var guid: String?,
    var mac: String?
)
