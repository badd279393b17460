/*
 * Models a response with a code and one household member's details; identity fields are non-null,
 * while the identity period, ID card front, the type flags and the header picture may be null.
 */
package com.brivaria.client.retrofit.entity

data class ApiHouseholdInfo(
    val code: Int,
    val info: Info
) {
    data class Info(
        val roomId: Int,
        val mobile: String,
        val name: String,
        val sex: String,
        val nation: String,
        val identityCode: String,
        val birthday: String,
        val issuingAuthority: String,
        val identityPeriod: String?,
        val permanentAddress: String,
        val idCardFront: String?,
        val customerType: Int?,
        val careType: Int?,
        val isForeign: Int?,
        val headerPic: String?,
        val mustIdCard: Int?
    )
}
