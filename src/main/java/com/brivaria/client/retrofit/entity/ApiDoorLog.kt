/*
 * Holds a result code and an optional list of door-open records, each with photo, date, operator
 * and open type.
 */
package com.brivaria.client.retrofit.entity

/**
 * 查询已开门
 */
data class ApiDoorLog(
        val code: Int, val list: List<DoorLog>?
) {
    data class DoorLog(
            val _id: String, val pic: String?, val openDoorDate: String, val operator: String, val openType: String
    )
}
