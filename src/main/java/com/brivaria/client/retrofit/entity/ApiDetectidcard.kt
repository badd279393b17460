/*
 * Extends ApiGeneral with a nullable string data payload.
 */
package com.brivaria.client.retrofit.entity

data class ApiDetectidcard(
        var data: String?) : ApiGeneral() {
}
