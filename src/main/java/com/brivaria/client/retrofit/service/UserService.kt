/*
 * Declares Retrofit endpoints for registration, login, password and profile changes, auth codes,
 * bound estates, door-open authorisations, feedback and message settings. Most calls take a
 * RequestBody built by the caller, who also sets its content type. info, estateList and
 * opendoorAuthList send no parameters at all.
 */
package com.brivaria.client.retrofit.service

import com.brivaria.client.retrofit.entity.ApiAuthList
import com.brivaria.client.retrofit.entity.ApiDetectidcard
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiUserEstateList
import com.brivaria.client.retrofit.entity.ApiUserInfo
import com.brivaria.client.retrofit.entity.ApiUserLogin
import com.brivaria.client.retrofit.entity.ReqBodyBindingIndoorUnit
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface UserService {
    @POST("/api/user/register")
    fun register(@Body requestBody: RequestBody): Call<ApiUserLogin>

    @POST("/api/user/password")
    fun password(@Body requestBody: RequestBody): Call<ApiGeneral>

    @POST("/api/user/login") //登陆
    fun login(@Body requestBody: RequestBody): Call<ApiUserLogin>

    @GET("/api/user/info") //用户信息
    fun info(): Call<ApiUserInfo>

    @PUT("/api/user/update")
    fun update(@Body requestBody: RequestBody): Call<ApiGeneral>

    @POST("/api/authcode")
    fun authcode(@Body requestBody: RequestBody): Call<ApiGeneral>

    @POST("/api/user/bindmobile")
    fun bindMobile(@Body requestBody: RequestBody): Call<ApiGeneral>

    @GET("/api/user/bind/estate/list")
    fun estateList(): Call<ApiUserEstateList>

    @GET("/api/user/opendoor/auth/list")
    fun opendoorAuthList(): Call<ApiAuthList>

    @POST("/api/user/contact/property")
    fun contactProperty(@Body requestBody: RequestBody): Call<ApiGeneral>

    /**
     * The image is sent as a query parameter, so its whole value is URL-encoded into the request
     * URL rather than sent as a body.
     */
    @GET("/api/user/detectidcard")
    fun detectidcard(@Query("image") image: String): Call<ApiDetectidcard>

    @POST("/api/user/household/enablenotice/{houseHoldId}")
    fun enablenotice(@Path("houseHoldId") houseHoldId: Int): Call<ApiGeneral>

     @POST("/api/user/feedback")
    fun feedback(@Body requestBody: RequestBody): Call<ApiGeneral>

    @PUT("/api/user/message/tips") //消息接收开关
    fun tips(@Body requestBody: RequestBody): Call<ApiGeneral>

    /**
     * Unlike the other calls here, the body is a typed object, which Retrofit serialises through
     * the converter the Retrofit instance was built with.
     */
    @POST("/api/user/room/device")//门禁绑定
    fun bindingIndoorUnit(@Body reqBodyBindingIndoorUnit: ReqBodyBindingIndoorUnit): Call<ApiGeneral>

}
