/*
 * Mutable holder for a nullable result code and a nullable URL.
 */
package com.brivaria.client.retrofit.entity

data class ApiUpload (
    var code :Int?,
    var url : String?
)
