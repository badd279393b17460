/*
 * Pairs a success flag with a Data payload; both are immutable and non-null.
 */
package com.brivaria.client.retrofit.entity

data class VersionData(
    val success: Boolean,
    val data: Data
)
