/*
 * Checks RetrofitHelper's handling of failures and its cookie copy. A non-zero result code shows
 * the server's message and keeps the screen. An error response without a body is refused with a
 * toast. A 401 closes MainActivity and opens LoginActivity. webCookie hands the client's cookies
 * to WebView's CookieManager.
 */
package com.brivaria.client

import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import retrofit2.Response

class RetrofitHelperTest : AppTest() {

    @Test
    fun isSuccessRefusesAnEmptyBodyAndACodeAndA401SendsTheUserToLogin() {
        // A non-zero code: the server's msg is shown and the screen stays.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.etUserName, "13800000000")
        login.type(R.id.etPassword, "000000")
        login.tap(R.id.btnLogin)
        assertEquals("密码错误", toast())
        assertFalse(login.isFinishing)

        // An error status carries no body.
        assertFalse(RetrofitHelper.isSuccess(Response.error<ApiGeneral>(500, ResponseBody.create(null, ""))))
        assertEquals("返回数据为空", toast())

        // 401, a token the server doesn't know: every screen but Login closes and Login opens.
        loginAsOwner()
        // With the server's tokens cleared, the saved token is unknown, so MainActivity's first
        // request gets 401; the earlier Login screen stays open.
        server.tokens.clear()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        assertEquals("登录已失效,请重新登录", toast())
        assertTrue(main.isFinishing)
        assertFalse(login.isFinishing)
        next<LoginActivity>()
    }

    @Test
    fun webCookieCopiesTheClientsCookiesForTheServer() {
        val url = HttpUrl.parse(RetrofitHelper.BASE_URL)!!
        // A cookie is saved into the OkHttp client's jar for BASE_URL; CookieManager returns only
        // name=value pairs, hence "session=abc".
        RetrofitHelper.client(app).cookieJar().saveFromResponse(url, listOf(Cookie.parse(url, "session=abc; Path=/")!!))
        RetrofitHelper.webCookie(app)
        assertEquals("session=abc", CookieManager.getInstance().getCookie(RetrofitHelper.BASE_URL))
    }
}
