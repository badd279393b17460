/*
 * Immutable pairing of a date string with its download count.
 */
package com.brivaria.client.retrofit.entity

data class TodayDownloadCount(
    val date: String,
    val count: Int
)
