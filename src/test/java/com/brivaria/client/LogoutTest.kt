/*
 * Logs in, opens the 我的 tab, and logs out through SettingActivity's confirmation dialog. It then
 * checks that both screens finish, LoginActivity opens with the mobile filled in, the saved token
 * is blanked, and the push aliases are emptied.
 */
package com.brivaria.client

import android.content.DialogInterface
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.SettingActivity
import com.brivaria.client.realm.RConifg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class LogoutTest : AppTest() {

    @Test
    fun logoutFromSettingsClosesTheScreensAndOpensLogin() {
        val token = loginAsOwner()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        settle()
        // The alias is confirmed before logging out, so the empty list at the end shows that
        // logout removed it.
        assertEquals(listOf(token), (app as AppContext).push.aliases)
        main.tap(R.id.llSet)
        val setting = next<SettingActivity>()
        setting.tap(R.id.llLogout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("是否退出当前用户", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button's work reaches the server, so the looper is settled before the
        // screens are checked.
        settle()

        assertTrue(main.isFinishing && setting.isFinishing)
        val login = next<LoginActivity>()
        // Logout blanks the token but keeps the user name, which Login shows back in its field.
        assertEquals("13800000000", login.findViewById<EditText>(R.id.etUserName).text.toString())
        assertEquals("", RConifg[null]!!.token)
        assertTrue((app as AppContext).push.aliases.isEmpty())
    }
}
