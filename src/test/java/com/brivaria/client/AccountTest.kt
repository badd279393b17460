/*
 * Drives the account screens end to end against the test community server: registering, resetting
 * a password, binding a phone, recovering after a failed code request, and refusing incomplete
 * forms. Each test taps real views, waits with settle, and follows each started activity with
 * next. It then checks both the toast text and what the server recorded in its users and codes.
 * Tests that request a code cancel the countdown at the end.
 */
package com.brivaria.client

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.brivaria.client.activity.BindPhoneActivity
import com.brivaria.client.activity.FeedbackActivity
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.PersonalDataActivity
import com.brivaria.client.activity.RegisterActivity
import com.brivaria.client.activity.RetrievePasswordActivity
import com.brivaria.client.activity.WebViewActivity
import com.brivaria.client.realm.RConifg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get().also { settle() }

    @Test
    fun registerWithTheSmsCodeAndTheAgreement() {
        // Registration is reached through the login toolbar's menu item, the same way a user gets
        // there.
        login().findViewById<Toolbar>(R.id.mToolbar).menu.performIdentifierAction(R.id.menu_item1, 0)
        val register = next<RegisterActivity>()
        register.tap(R.id.textView7)
        // The agreement link must open the web screen with the server's service page as its last
        // loaded URL, which shows the URL extra arrives intact.
        val agreement = next<WebViewActivity>().findViewById<WebView>(R.id.mWebView)
        assertEquals("${server.url}app_user_services.html", shadowOf(agreement).lastLoadedUrl)
        register.type(R.id.etAccount, "13900000000")
        register.tap(R.id.btnGetCode)
        assertEquals("验证码已发送", toast())
        // After a code is sent, the get-code button stays disabled while the countdown runs.
        assertFalse(register.findViewById<Button>(R.id.btnGetCode).isEnabled)
        // The code is read back from the server's record of sent codes, so the test never needs a
        // real message.
        register.type(R.id.etVerificationCode, server.codes["13900000000/1"]!!.code)
        register.type(R.id.etPassword, "654321")
        register.tap(R.id.btnNext)
        assertEquals("请阅读服务协议，并勾选", toast())
        // With the agreement unticked the form stops before sending anything, so the server still
        // holds only its single seeded user.
        assertEquals(1, server.users.size)

        register.findViewById<CheckBox>(R.id.mCbAgreement).isChecked = true
        register.tap(R.id.btnNext)
        assertEquals("注册成功,请登录", toast())
        assertTrue(register.isFinishing)
        assertEquals("654321", server.users.single { it.mobile == "13900000000" }.password)
        // A successful registration also remembers the new mobile as the user name in the local
        // Realm config.
        assertEquals("13900000000", RConifg[null]!!.userName)
        // Stops the countdown started by the code request so it does not keep running after the
        // test. The safe call allows for a timer that was never created.
        register.mTimerGetCode?.cancel()
    }

    @Test
    fun resetThePasswordFromLogin() {
        login().tap(R.id.tvResetPassword)
        val reset = next<RetrievePasswordActivity>()
        reset.type(R.id.etAccount, "13800000000")
        reset.tap(R.id.btnGetCode)
        reset.type(R.id.etVerificationCode, server.codes["13800000000/2"]!!.code)
        reset.type(R.id.etPassword, "abcdef")
        reset.tap(R.id.btnNext)
        assertEquals("密码已重置,请重新登录", toast())
        // Index 0 is the seeded owner, whose mobile was used for the reset, so the new password
        // lands there.
        assertEquals("abcdef", server.users[0].password)
        assertTrue(reset.isFinishing)
        // Finishing the reset screen starts a fresh login screen, and next fails unless that is
        // the activity that was started.
        next<LoginActivity>()
        reset.mTimerGetCode?.cancel()
    }

    @Test
    fun bindAPhoneNumberFromTheMineTab() {
        loginAsOwner()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab index 2 holds the bind-phone entry, and settle lets that page load before the tap.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        settle()
        main.tap(R.id.mLLBindPhone)
        val bind = next<BindPhoneActivity>()
        bind.type(R.id.etPhone, "13900000001")
        bind.tap(R.id.btnGetCode)
        bind.type(R.id.etVerificationCode, server.codes["13900000001/3"]!!.code)
        bind.tap(R.id.btnSubmit)
        assertEquals("绑定成功", toast())
        // Binding replaces the owner's stored mobile on the server rather than adding a user.
        assertEquals("13900000001", server.users[0].mobile)
        assertTrue(bind.isFinishing)
        bind.mTimerGetCode?.cancel()
    }

    @Test
    fun aCodeRequestTheServerFailsCanBeSentAgain() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.type(R.id.etAccount, "13900000000")
        val bind = Robolectric.buildActivity(BindPhoneActivity::class.java).setup().get()
        bind.type(R.id.etPhone, "13900000001")
        // Both code requests are made while the port answers 500 with no body. Afterwards both
        // buttons must be enabled again, so a failed request must not leave the countdown blocking
        // a second try.
        serverDown(500) {
            register.findViewById<View>(R.id.btnGetCode).performClick()
            bind.findViewById<View>(R.id.btnGetCode).performClick()
        }
        assertTrue(register.findViewById<Button>(R.id.btnGetCode).isEnabled)
        assertTrue(bind.findViewById<Button>(R.id.btnGetCode).isEnabled)
    }

    /** Each form stops at its first empty field (or missing avatar) and sends nothing. */
    @Test
    fun theAccountFormsRefuseEmptyFields() {
        // A local extension taps a button and expects exactly this toast, letting each screen
        // below be checked the same way.
        fun Activity.refuses(button: Int, text: String) {
            tap(button)
            assertEquals(text, toast())
        }
        login().refuses(R.id.btnLogin, "请输入账号")
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.refuses(R.id.btnGetCode, "请输入你的手机号")
        register.type(R.id.etAccount, "13900000000")
        register.refuses(R.id.btnNext, "请输入验证码")
        register.type(R.id.etVerificationCode, "123456")
        register.refuses(R.id.btnNext, "请输入密码")
        val reset = Robolectric.buildActivity(RetrievePasswordActivity::class.java).setup().get()
        reset.type(R.id.etAccount, "13800000000")
        reset.type(R.id.etVerificationCode, "123456")
        reset.refuses(R.id.btnNext, "请输入你的新密码")
        val bind = Robolectric.buildActivity(BindPhoneActivity::class.java).setup().get()
        bind.type(R.id.etPhone, "13900000001")
        bind.refuses(R.id.btnSubmit, "请输入验证码")
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        feedback.refuses(R.id.btnSubmit, "请输入你的联系方式")
        feedback.type(R.id.etContactInformation, "13800000000")
        feedback.refuses(R.id.btnSubmit, "请输入反馈内容")
        // Nothing reached the server: no code was sent, no feedback was saved, and only the seeded
        // user exists.
        assertTrue(server.codes.isEmpty() && server.feedbacks.isEmpty() && server.users.size == 1)

        // The owner's name, birthday and sex load into the form, but the seed has no avatar.
        loginAsOwner()
        // settle waits for the profile request, so the fields hold the server's values before they
        // are read.
        val personal = Robolectric.buildActivity(PersonalDataActivity::class.java).setup().get().also { settle() }
        assertEquals("张伟", personal.findViewById<EditText>(R.id.etName).text.toString())
        personal.refuses(R.id.btnSave, "请将信息填充完整")
        // The save was refused on the client, so the server still has no avatar for the owner.
        assertNull(server.users[0].headPic)
    }
}
