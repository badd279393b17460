/*
 * Declares the Retrofit endpoints for looking up estates down to rooms, managing households and
 * their applications, and opening doors or reading door logs, passwords and cards. Each method
 * only builds a Call, and nothing goes over the network until the caller executes or enqueues it.
 * Kotlin callers may leave out the page and limit defaults. Most lists default to page 1 with
 * limit 1000, which fetches a whole list in one request, while a few use 20 rows or an _id cursor
 * instead.
 */
package com.brivaria.client.retrofit.service

import com.brivaria.client.retrofit.entity.ApiAlleyList
import com.brivaria.client.retrofit.entity.ApiApplyList
import com.brivaria.client.retrofit.entity.ApiAuthURL
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.entity.ApiCard
import com.brivaria.client.retrofit.entity.ApiCardInfo
import com.brivaria.client.retrofit.entity.ApiDoorLog
import com.brivaria.client.retrofit.entity.ApiEstateList
import com.brivaria.client.retrofit.entity.ApiExistcityList
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiHouseholdInfo
import com.brivaria.client.retrofit.entity.ApiHouseholdList
import com.brivaria.client.retrofit.entity.ApiNoticeList
import com.brivaria.client.retrofit.entity.ApiOpenPassword
import com.brivaria.client.retrofit.entity.ApiPasswordRecordList
import com.brivaria.client.retrofit.entity.ApiReady
import com.brivaria.client.retrofit.entity.ApiRoomList
import com.brivaria.client.retrofit.entity.ApiVerifyList
import com.brivaria.client.retrofit.entity.BodyConnected
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface DoorService {
    /**
     * This is the first of four lookups (estate, alley, buildingdata, room), and each filters by
     * one parent id sent as a query parameter. For example, estate(310) requests
     * cityCode=310&page=1&limit=1000.
     */
    @GET("/api/user/estate/list")
    fun estate(
        @Query("cityCode") cityCode: Int,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 1000): Call<ApiEstateList>

    @GET("/api/user/alley/list")
    fun alley(
        @Query("estateId") estateId: Int,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 1000): Call<ApiAlleyList>

    @GET("/api/user/building/list")
    fun buildingdata(
        @Query("alleyId") alleyId: Int? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 1000): Call<ApiBuildingList>

    @GET("/api/user/room/list")
    fun room(
        @Query("buildingId") buildingId: Int,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 1000): Call<ApiRoomList>

    /**
     * The RequestBody goes out exactly as the caller built it, so the caller sets its content type
     * and encoding. updateHousehold takes the same kind of body, with the id added in the path.
     */
    @POST("/api/user/household/save")
    fun saveHousehold(@Body requestBody: RequestBody): Call<ApiGeneral>

    /**
     * This uses the same path as PortkeysService.buildingList, but the default limit here is 1000
     * rather than 20.
     */
    @GET("/api/user/bind/building/list")
    fun buildingList(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 1000): Call<ApiBuildingList>

    @PUT("/api/user/household/update/{houseHoldId}")
    fun updateHousehold(@Path("houseHoldId") houseHoldId: Int, @Body requestBody: RequestBody): Call<ApiGeneral>

    /**
     * This list defaults to 20 rows.
     */
    @GET("/api/user/household/list/{roomId}")
    fun householdList(
        @Path("roomId") roomId: Int,
        @Query("name") name: String = "",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20):Call<ApiHouseholdList>

    /**
     * Two ids are sent: the household in the path and sourceHouseHoldId as a query parameter. Both
     * are required Ints with no default.
     */
    @DELETE("/api/user/household/leave/{houseHoldId}")
    fun householdLeave(@Path("houseHoldId") houseHoldId: Int,
                      @Query("sourceHouseHoldId") sourceHouseHoldId: Int): Call<ApiGeneral>

    @POST("/api/user/household/apply")
    fun apply(@Body requestBody: RequestBody): Call<ApiGeneral>

    @GET("/api/user/household/apply/list")
    fun applyList(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 1000): Call<ApiApplyList>

    /**
     * This shares the apply/list path with applyList but narrows it with a roomId in the path and
     * a houseHoldId query. applyList sends only paging.
     */
    @GET("/api/user/household/apply/list/{roomId}")
    fun verifyList(@Path("roomId") roomId: Int,
                   @Query("houseHoldId") houseHoldId: Int,
                   @Query("page") page: Int = 1,
                   @Query("limit") limit: Int = 1000): Call<ApiVerifyList>

    @PUT("/api/user/household/apply/check/{houseHoldId}")
    fun check(@Path("houseHoldId") houseHoldId: Int, @Body requestBody: RequestBody): Call<ApiGeneral>

    @GET("/api/user/household/info/{houseHoldId}")
    fun householdInfo(@Path("houseHoldId") houseHoldId: Int): Call<ApiHouseholdInfo>

    @GET("/api/user/idcard/info/{idcard}")
    fun idCard(@Path("idcard") idcard: String): Call<ApiCardInfo>

    @GET("/api/user/opendoor/auth/{deviceUuid}")
    fun auth(@Path("deviceUuid") deviceUuid: String, @Query("expireDate") expireDate: Long): Call<ApiAuthURL>

    /**
     * Overloads the POST open below. The argument types pick the endpoint: a device uuid string and
     * household id here, a BodyConnected there.
     */
    @GET("/api/user/opendoor/remote/{deviceUuid}")
    fun open(@Path("deviceUuid") deviceUuid: String, @Query("houseHoldId") houseHoldId: Int): Call<ApiGeneral>

    @GET("/api/user/news/list/{estateId}")
    fun noticeList(@Path("estateId") estateId: Int,
                   @Query("page") page: Int = 1,
                   @Query("limit") limit: Int = 20): Call<ApiNoticeList>

    /**
     * This list pages by cursor, not by page number: _id is passed where other lists pass page,
     * and limit defaults to 20. openPasswordList below pages the same way.
     */
    @GET("/api/user/opendoor/log/list/{deviceUuid}")
    fun openList(@Path("deviceUuid") deviceUuid: String,
                 @Query("_id") _id: String = "",
                 @Query("limit") limit: Int = 20): Call<ApiDoorLog>

    @GET("/api/user/opendoor/password/history/{deviceUuid}")
    fun openPasswordList(@Path("deviceUuid") deviceUuid: String,
                         @Query("_id") _id: String = "",
                         @Query("limit") limit: Int = 20): Call<ApiPasswordRecordList>

    @GET("/api/user/doorcard/list")
    fun doorcard(@Query("houseHoldId") houseHoldId: Int,
                 @Query("page") page: Int = 1,
                 @Query("limit") limit: Int = 1000): Call<ApiCard>

    /**
     * houseHoldId is a Long here, unlike the Int used for every other household id in this
     * interface, so callers holding an Int must widen it.
     */
    @GET("/api/user/opendoor/password/{deviceUuid}")
    fun openPassword(@Path("deviceUuid") deviceUuid: String,
                     @Query("houseHoldId") houseHoldId: Long): Call<ApiOpenPassword>

    /**
     * Unlike the rest, this path sits under /api/device rather than /api/user, and both guid and
     * sdid are required strings.
     */
    @GET("/api/device/doorguard/ready")
    fun ready(@Query("guid") guid: String, @Query("sdid") sdid:String): Call<ApiReady>

    /**
     * This call returns ApiBuildingList, the same response type as the building lists. It sends
     * fromType=0 unless the caller passes another value.
     */
    @GET("/api/key")
    fun key(@Query("deviceId") deviceId: String,
            @Query("fromType") fromType: Int = 0): Call<ApiBuildingList>

    /**
     * connected, handoff and the POST open all send a BodyConnected, and only their paths differ.
     * Unlike a RequestBody, this typed object needs a converter on the Retrofit instance to become
     * the request body.
     */
    @POST("/api/user/doorguard/connected")
    fun connected(@Body bodyConnected: BodyConnected): Call<ApiGeneral>

    @POST("/api/user/doorguard/handoff")
    fun handoff(@Body bodyConnected: BodyConnected): Call<ApiGeneral>

    @POST("/api/user/doorguard/open")
    fun open(@Body bodyConnected: BodyConnected): Call<ApiGeneral>

    @POST("/api/user/uploadface")
    fun uploadface(@Body requestBody: RequestBody): Call<ApiGeneral>

    /**
     * This takes no filter, only paging with the usual 1000-row default.
     */
    @GET("/api/user/existcity")
    fun existcity(
            @Query("page") page: Int = 1,
            @Query("limit") limit: Int = 1000):Call<ApiExistcityList>
}
