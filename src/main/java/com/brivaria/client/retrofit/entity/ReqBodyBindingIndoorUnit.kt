/*
 * Mutable request body for binding an indoor unit; every field is nullable but has a default, so a
 * no-argument instance is possible.
 */
package com.brivaria.client.retrofit.entity

data class ReqBodyBindingIndoorUnit(
    var houseHoldId: Int? = 0,
    var roomDeviceType: Int? = 0,
    var roomDeviceUuid: String? = "",
    var roomId: Int? = 0
)
