/*
 * Drives the 我的 tab of MainActivity and the screens it opens: personal data, do-not-disturb,
 * feedback, about and settings. Each test reads the results both on screen and in the server's
 * stored records. mine() logs in, opens MainActivity and selects tab 2, so tests that need a
 * different start, like the one with the server down, build it themselves.
 */
package com.brivaria.client

import android.app.AlertDialog
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import com.brivaria.client.activity.AboutActivity
import com.brivaria.client.activity.DoNotDisturbActivity
import com.brivaria.client.activity.FeedbackActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.PersonalDataActivity
import com.brivaria.client.activity.RetrievePasswordActivity
import com.brivaria.client.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class MineTest : AppTest() {

    /** Main on its 我的 tab, the owner logged in. */
    private fun mine(): MainActivity {
        loginAsOwner()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        settle()
        return main
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Gives one Boolean per id, in the order given, so a test compares a whole row of marks with
     * one list.
     */
    private fun View.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun theProfileShowsTheUserAndSavesThePersonalData() {
        val avatar = "${server.url}files/head.png"
        // The head picture is set before the screen opens, so the save at 304 must send it back
        // unchanged next to the edited fields.
        server.users[0].headPic = avatar
        val main = mine()
        val root = main.window.decorView
        assertEquals(listOf("张伟", "13800000000"), listOf(root.text(R.id.tvUserName), root.text(R.id.mTvMobile)))
        main.tap(R.id.llPersonalData)
        val personal = next<PersonalDataActivity>()
        assertEquals("1985-06-15", personal.window.decorView.text(R.id.tvBirthDate))
        // The stored profile opens with rbSex1 checked; after checking rbSex2 and saving, the
        // server holds sex 2.
        assertEquals(R.id.rbSex1, personal.findViewById<RadioGroup>(R.id.rgGender).checkedRadioButtonId)
        personal.type(R.id.etName, "张三")
        personal.findViewById<RadioGroup>(R.id.rgGender).check(R.id.rbSex2)
        personal.tap(R.id.btnSave)

        assertEquals("保存成功", toast())
        assertTrue(personal.isFinishing)
        server.users[0].run { assertEquals(listOf<Any?>(avatar, "张三", 2, "1985-06-15"), listOf(headPic, nickname, sex, birthday)) }
        // Mine reloads the profile when the save is announced.
        assertEquals("张三", root.text(R.id.tvUserName))
    }

    @Test
    fun doNotDisturbMarksTheChosenRowAndMineKeepsIt() {
        val main = mine()
        main.tap(R.id.llDisturb)
        val tips = next<DoNotDisturbActivity>()
        val marks = intArrayOf(R.id.mImgOne, R.id.mImgTwo, R.id.mImgThree)
        // The third mark starts shown. Tapping constraintLayout moves the mark to the first row
        // and sets the server's closeTips to 1. Reopening the screen shows that same choice.
        assertEquals(listOf(false, false, true), tips.window.decorView.shown(*marks))
        tips.tap(R.id.constraintLayout)
        assertEquals("设置成功", toast())
        assertEquals(listOf(true, false, false), tips.window.decorView.shown(*marks))
        assertEquals(1, server.users[0].closeTips)
        main.tap(R.id.llDisturb)
        assertEquals(listOf(true, false, false), next<DoNotDisturbActivity>().window.decorView.shown(*marks))
    }

    @Test
    fun doNotDisturbWaitsForTheProfile() {
        loginAsOwner()
        lateinit var main: MainActivity
        // The activity is created while the server is down, so the profile never loads.
        serverDown { main = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        // Earlier starts are cleared so a null below can only mean the click started nothing.
        shadowOf(app).clearNextStartedActivities()
        main.findViewById<View>(R.id.llDisturb).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun feedbackReachesTheServer() {
        mine().tap(R.id.LlFeedback)
        val feedback = next<FeedbackActivity>()
        feedback.type(R.id.etContactInformation, "13800000000")
        feedback.type(R.id.etContent, "门禁有时反应慢")
        feedback.tap(R.id.btnSubmit)
        assertEquals("感谢您的反馈", toast())
        assertTrue(feedback.isFinishing)
        server.feedbacks.single().run { assertEquals(listOf("13800000000", "门禁有时反应慢"), listOf(mobile, content)) }
    }

    @Test
    fun aboutShowsTheVersionAndChecksForAnUpdate() {
        mine().tap(R.id.llAbout)
        val about = next<AboutActivity>()
        assertEquals("1.0", about.window.decorView.text(R.id.tvVersionName))
        about.findViewById<View>(R.id.llVersion).performClick()
        // settle with a condition keeps running the looper until the toast appears.
        settle { toast() == "当前已是最新版本" }

        // A version above the app's 1.0 makes the same check offer an update dialog.
        server.version.run { versionCode = "2"; versionStr = "2.0"; changelog = "修复开门失败" }
        about.findViewById<View>(R.id.llVersion).performClick()
        // ProgressDialog is an AlertDialog subclass, so the progress shown while checking is
        // skipped and only a showing offer counts.
        val offer = { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && it !is android.app.ProgressDialog } }
        settle { offer() != null }
        val dialog: AlertDialog = offer()!!
        assertEquals(listOf("发现新版本 2.0", "修复开门失败"), listOf(shadowOf(dialog).title.toString(), shadowOf(dialog).message.toString()))
    }

    @Test
    fun settingsClearTheCacheAndChangeThePassword() {
        mine().tap(R.id.llSet)
        val setting = next<SettingActivity>()
        setting.tap(R.id.llClearCache)
        assertEquals("已清除", toast())
        setting.tap(R.id.llChangePassword)
        next<RetrievePasswordActivity>()
    }
}
