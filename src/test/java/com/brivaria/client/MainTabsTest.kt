/*
 * Opens MainActivity and checks its three tabs. For the owner, each tab makes its own fragment
 * visible and fills it from the profile and the current community. A newly registered user with no
 * home is refused the service tab, and the selection stays on tab 0.
 */
package com.brivaria.client

import android.support.design.widget.TabLayout
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.service.UserService
import com.google.gson.Gson
import io.realm.Realm
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainTabsTest : AppTest() {

    private fun main(): Pair<MainActivity, TabLayout> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return main to main.findViewById(R.id.tabs)
    }

    @Test
    fun tabsShowKeysServiceAndMineOfTheOwner() {
        loginAsOwner()
        val (main, tabs) = main()
        assertEquals(listOf("钥匙", "服务", "我的"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Only the first fragment is visible at start; each select() below swaps which one is.
        assertTrue(main.mFragments[0].isVisible)

        tabs.getTabAt(1)!!.select()
        settle()
        assertEquals(1, tabs.selectedTabPosition)
        assertTrue(main.mFragments[1].isVisible)
        assertFalse(main.mFragments[0].isVisible)
        // The service tab's toolbar is titled with the current community's name.
        assertEquals("翠湖花园", main.mFragments[1].view!!.findViewById<Toolbar>(R.id.mToolbar).title)

        tabs.getTabAt(2)!!.select()
        settle()
        assertTrue(main.mFragments[2].isVisible)
        assertEquals("张伟", main.mFragments[2].view!!.findViewById<TextView>(R.id.tvUserName).text.toString())
    }

    @Test
    fun serviceTabIsBlockedWithoutACommunity() {
        val users = RetrofitHelper.service(UserService::class.java)
        fun body(vararg p: Pair<String, String>) =
                RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), Gson().toJson(mapOf(*p)))
        users.authcode(body("mobile" to "13900000000", "type" to "1")).execute()
        // The code sent by authcode for mobile and type 1 is kept by the server under
        // "mobile/type", and is read back here to register.
        val token = users.register(body("mobile" to "13900000000", "password" to "123456",
                "authCode" to server.codes["13900000000/1"]!!.code)).execute().body()!!.token!!
        // Saving only the token makes the app treat this new user as logged in, with no room or
        // estate chosen.
        Realm.getDefaultInstance().executeTransaction { it.createObject(RConifg::class.java).token = token }

        val (main, tabs) = main()
        tabs.getTabAt(1)!!.select()
        settle()
        assertEquals("您还未选择社区", toast())
        // The refused tab is not kept: the selection goes back to tab 0 and its fragment stays
        // shown.
        assertEquals(0, tabs.selectedTabPosition)
        assertTrue(main.mFragments[0].isVisible)
        assertFalse(main.mFragments[1].isVisible)
    }
}
