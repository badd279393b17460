package com.brivaria.client.retrofit.entity

/**
 * The reply shape shared by endpoints that return only a status; RetrofitHelper.isSuccess reads
 * code and msg by reflection.
 */
open class ApiGeneral {
    var code: Int? = null
    var msg: String? = null
}
