/*
 * Registers a new account: the user first asks for a verification code for a phone number, then
 * sends the number, code and password together. getCode posts the number to UserService.authcode
 * and, on success, starts a one-second Timer that counts down on btnGetCode; next checks the
 * inputs and posts them to UserService.register. A successful registration stores the returned
 * token and the number in the first RConifg record in Realm, then closes the screen. The countdown
 * ticks and onDestroy share mGetCodeNum and mTimerGetCode.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiUserLogin
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.realm.RConifg
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_register.*
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Timer
import java.util.TimerTask

class RegisterActivity : BaseActivity() {
    /**
     * Ticks counted in the current countdown; the button shows 60 minus this value, and it goes
     * back to 0 only when the count reaches 60.
     */
    var mGetCodeNum: Int = 0
    /**
     * Holds the current countdown timer, which is replaced after each successful code request.
     */
    var mTimerGetCode: Timer? = null

    override fun onDestroy() {
        super.onDestroy()
        // A running countdown would go on touching this screen's views.
        mTimerGetCode?.cancel()
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initToolbar("注册")
        // textView7 opens the service agreement page, which is served from the same base URL as
        // the API.
        textView7.setOnClickListener {
            WebViewActivity.start(this, "服务协议", "${RetrofitHelper.BASE_URL}app_user_services.html")
        }
        initView()
    }

    /**
     * Reuses the shared menu and turns its first item into a login action that only finishes this
     * screen.
     */
    override fun onCreateOptionsMenu(menu: android.view.Menu?): Boolean {
        menuInflater?.inflate(R.menu.menu_common, menu)
        menu?.findItem(R.id.menu_item1)?.apply {
            title = "登录"
            setOnMenuItemClickListener {
                finish()
                true
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun initView() {
        btnGetCode.setOnClickListener { getCode() }
        btnNext.setOnClickListener { next() }
    }

    /**
     * The checks run in order (number, code, password, agreement box) and stop at the first one
     * that fails, so at most one toast appears. Only emptiness is tested, not format.
     */
    fun next() {
        if (etAccount.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }
        if (etVerificationCode.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入验证码")
            return
        }
        if (etPassword.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入密码")
            return
        }
        if (!mCbAgreement.isChecked) {
            ToastUtils.showShort("请阅读服务协议，并勾选")
            return
        }
        // Both callbacks dismiss this dialog first, so it closes on failure, on success and when
        // the reply cannot be read.
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        val userService = RetrofitHelper.service(UserService::class.java)
        val gson = Gson()
        // linkedMapOf keeps insertion order, so the JSON body lists mobile, then password, then
        // authCode.
        val mapUser = linkedMapOf<String, String>()
        mapUser["mobile"] = etAccount.text.toString()
        mapUser["password"] = etPassword.text.toString()
        mapUser["authCode"] = etVerificationCode.text.toString()
        val msg = gson.toJson(mapUser)
        val requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), msg)
        userService.register(requestBody).enqueue(object : Callback<ApiUserLogin> {
            override fun onFailure(call: Call<ApiUserLogin>, t: Throwable) {
                dialog.dismiss()
                TipsUtil.showFailure()
            }

            override fun onResponse(call: Call<ApiUserLogin>, response: Response<ApiUserLogin>) {
                dialog.dismiss()
                try {
                    // A missing body throws here, and the catch logs it and shows the generic
                    // error toast instead of crashing the callback.
                    val body = response.body()!!
                    // The server's message is shown whatever the outcome; on success a second
                    // toast follows.
                    ToastUtils.showShort(body.msg)
                    if (RetrofitHelper.isSuccess(response)) {
                        // Only one config record is kept: the first existing one is updated, or a
                        // new one is created inside the same transaction. A null token is stored
                        // as an empty string.
                        mRealm.executeTransaction {
                            val element =
                                it.where(RConifg::class.java).findFirst() ?: mRealm.createObject(
                                    RConifg::class.java
                                )
                            element.token = body.token ?: ""
                            element.userName = etAccount.text.toString()
                        }
                        ToastUtils.showShort("注册成功,请登录")
                        // The screen closes only on success; otherwise the inputs stay filled so
                        // the user can try again.
                        finish()
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }
            }
        })
    }

    private fun getCode() {
        if (etAccount.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }
        val dialog = DialogUtils.showProgressDialog(this, "正在获取,请稍候")
        // Disabled while the request is in flight so it cannot be sent twice; the failure path, an
        // unsuccessful response and an unreadable reply turn it back on.
        btnGetCode.isEnabled = false
        val gson = Gson()
        val mapUser = linkedMapOf<String, String>()
        mapUser["mobile"] = etAccount.text.toString()
        mapUser["type"] = "1"
        val msg = gson.toJson(mapUser)
        val requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), msg)
        val userService = RetrofitHelper.service(UserService::class.java)
        userService.authcode(requestBody).enqueue(object : Callback<ApiGeneral> {
            override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                TipsUtil.showFailure()
                btnGetCode.isEnabled = true
                dialog.dismiss()
            }

            override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                dialog.dismiss()
                try {
                    // A missing body throws here; the catch turns the button back on so a new
                    // request can be made.
                    val it = response.body()!!
                    if (RetrofitHelper.isSuccess(response)) {
                        ToastUtils.showShort(it.msg)
                        // Cancelling first stops an earlier timer from ticking alongside the new
                        // one. mGetCodeNum is not reset at this point.
                        mTimerGetCode?.cancel()
                        mTimerGetCode = Timer()
                        // Counts down 60 seconds, one tick per second, before the code can be requested again
                        mTimerGetCode?.schedule(object : TimerTask() {
                            override fun run() {
                                // TimerTask runs on the timer's own thread, so the button updates
                                // are posted to the UI thread.
                                runOnUiThread {
                                    // Trace: the first tick runs at once with a count of 0 and
                                    // shows "60". The tick 59 seconds later shows "1" and raises
                                    // the count to 60. The next tick matches 0, restores the
                                    // label, enables the button, cancels the timer and resets the
                                    // count.
                                    when (60 - mGetCodeNum) {
                                        0 -> {
                                            btnGetCode.isEnabled = true
                                            btnGetCode.text = "获取验证码"
                                            mTimerGetCode?.cancel()
                                            mGetCodeNum = 0
                                        }
                                        else -> {
                                            btnGetCode.text = "${60 - mGetCodeNum}"
                                            mGetCodeNum++
                                        }
                                    }
                                }
                            }
                        }, 0, 1000)
                    } else {
                        // A reply that is not a success restores the button without a countdown,
                        // and the server's message is not shown.
                        btnGetCode.isEnabled = true
                        btnGetCode.text = "获取验证码"
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    btnGetCode.isEnabled = true
                }
            }
        })
    }

    companion object {
        /**
         * Passes no extras, so the screen always opens with empty fields.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, RegisterActivity::class.java))
        }
    }
}
