/*
 * Pairs a result code with a list of Auth records; every field is nullable and has a default, so
 * no arguments are needed.
 */
package com.brivaria.client.retrofit.entity

//授权列表
data class ApiAuthList (
        var code: Int? = 0,
        var list: List<Auth>? = emptyList()
)
{
/**
 * String fields default to empty strings rather than null.
 */
data class Auth(
            var _id: String? = "",
            var authData: String? = "",
            var createDate: String? = "",
            var expireDate: String? = "",
            var uuid: String? = ""
    )
}
