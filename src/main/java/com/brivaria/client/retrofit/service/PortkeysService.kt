/*
 * Declares one Retrofit call for the bound building list, on the same path as
 * DoorService.buildingList but defaulting to 20 rows.
 */
package com.brivaria.client.retrofit.service

import com.brivaria.client.retrofit.entity.ApiBuildingList
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface PortkeysService {
    @GET("/api/user/bind/building/list")
    fun buildingList(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20): Call<ApiBuildingList>
}
