/*
 * Drives LoginActivity through a refused attempt without a password and then a successful one. It
 * checks that the token the server issued is saved in RConifg with the user name, and is used as
 * the push alias.
 */
package com.brivaria.client

import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.realm.RConifg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LoginTest : AppTest() {

    @Test
    fun anEmptyPasswordIsRefusedThenTheLoginKeepsTheTokenAndOpensMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.etUserName, "13800000000")
        login.tap(R.id.btnLogin)
        assertEquals("请输入密码", toast())
        // The refused attempt must not reach the server, so no token exists yet; after the second
        // attempt single() demands exactly one.
        assertTrue(server.tokens.isEmpty())

        login.type(R.id.etPassword, "123456")
        login.tap(R.id.btnLogin)
        next<MainActivity>()
        assertTrue(login.isFinishing)
        val token = server.tokens.keys.single()
        assertEquals(token, RConifg[null]!!.token)
        assertEquals("13800000000", RConifg[null]!!.userName)
        // The push alias is the token, so the server's door calls reach this device.
        assertEquals(listOf(token), (app as AppContext).push.aliases)
    }
}
