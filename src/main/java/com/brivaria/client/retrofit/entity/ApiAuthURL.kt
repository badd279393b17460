/*
 * Immutable record of a result code, a uuid and a URL, all non-null.
 */
package com.brivaria.client.retrofit.entity

data class ApiAuthURL(
    val code: Int,
    val uuid: String,
    val url: String
)
