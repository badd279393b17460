/*
 * Immutable holder pairing an IP type and an untyped IP list with an update mode.
 */
package com.brivaria.client.retrofit.entity

data class GrayStrategy(
    val ipType: String,
    val ipList: List<Any>,
    val updateMode: String
)
