package com.brivaria.client.retrofit.entity

/**
 * Both fields are nullable; check code and url before use.
 */
data class ApiUpland (
    var code :Int?,
    var url : String?
)
