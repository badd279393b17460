/*
 * Mutable holder for a nullable code, a key string and two time values.
 */
package com.brivaria.client.retrofit.entity

data class ApiKey(
    var time1: Int?,
    var code: Int?,
    var time: Int?,
    var key: String?
) {
}
