/*
 * Holds a nullable result code, a nullable Long expiry and a nullable key.
 */
package com.brivaria.client.retrofit.entity

data class ApiOpenPassword (
    val code:Int?,
    val expireDate:Long?,
    val key:String?
)
