/*
 * Declares Retrofit endpoints for listing categories per estate, posting and deleting topics, and
 * a form login. addTopics, topics and login send their @Field values as an
 * application/x-www-form-urlencoded body, while the other three calls send no body.
 */
package com.brivaria.client.retrofit.service

import com.brivaria.client.retrofit.entity.ApiCategory
import com.brivaria.client.retrofit.entity.ApiTopics
import com.brivaria.client.retrofit.entity.ApiUserLogin
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface GroupService{
    /**
     * estateId and page go into the path and also, as separate arguments, into the query string,
     * so the caller passes each value twice and the two copies are independent.
     */
    @GET("/api/v2/app/category/{estateId}/{page}")
    fun category(
            @Path("estateId") estateId: Int,
            @Path("page") page: Int,
            @Query("estateId") estateId1: Int,
            @Query("page") page1: Int):Call<ApiCategory>

    @GET("/api/v2/app/mycategory/{estateId}/{page}")
    fun mycategory(
            @Path("estateId") estateId: Int,
            @Path("page") page: Int,
            @Query("estateId") estateId1: Int,
            @Query("page") page1: Int):Call<ApiCategory>

    @POST("/api/v2/topics")
    @FormUrlEncoded
    fun addTopics(@Field("cid") cid: Int,
                  @Field("content") content: String,
                  @Field("title") title: String):Call<ApiTopics>

    @POST("/api/v2/topics/{tid}")
    @FormUrlEncoded
    fun topics(@Path("tid") tid: String, @Field("content") content: String):Call<ApiTopics>

    @DELETE("/api/v2/topics/{tid}")
    fun delTopics(@Path("tid") tid: String):Call<ApiTopics>

    /**
     * This uses the same path as UserService.login but sends mobile and password as form fields
     * instead of a prebuilt body.
     */
    @POST("/api/user/login")
    @FormUrlEncoded
    fun login(@Field("mobile") mobile: String,
              @Field("password") password: String): Call<ApiUserLogin>
}
