/*
 * Login response: code, message, login token with its expiry, and the forum id and token.
 */
package com.brivaria.client.retrofit.entity

data class ApiUserLogin(
    var code: Int? ,
    var expire: Long?, // 过期时间
    var nodebbToken: String?,// 同时返回论坛的 token
    var nodebbId: String?,
    var token: String?,//登陆令牌
    var msg: String?
)
