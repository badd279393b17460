/*
 * Resets an account password using a mobile number, an SMS verification code and a new password.
 * getCode posts the number to the code endpoint and, on success, starts a Timer that counts down
 * on the code button once a second, using mGetCodeNum as the shared tick counter. next checks that
 * all three fields are filled, posts them to the password endpoint and, on success, closes this
 * screen, opens the login screen and sends a local broadcast. onDestroy stops any countdown still
 * running.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import java.util.LinkedHashMap
import java.util.Timer
import kotlin.concurrent.timerTask
import kotlinx.android.synthetic.main.activity_retrieve_password.*
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetrievePasswordActivity : BaseActivity() {

    /**
     * Counts the countdown ticks already shown. It is set back to 0 only when the countdown
     * reaches zero, so each new countdown starts from 60.
     */
    var mGetCodeNum = 0
    /**
     * Holds the countdown Timer. It is replaced on each successful code request and cancelled when
     * the countdown ends or the activity is destroyed.
     */
    var mTimerGetCode: Timer? = null

    override fun onDestroy() {
        super.onDestroy()
        // A running countdown would go on touching this screen's views.
        mTimerGetCode?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retrieve_password)
        initToolbar("忘记密码")
        initView()
    }

    private fun initView() {
        // Both buttons only start their flows. All input checks happen inside getCode and next.
        btnGetCode.setOnClickListener {
            getCode()
        }

        btnNext.setOnClickListener {
            next()
        }
    }

    fun next() {
        val mobile = etAccount.text.toString()
        // The checks run in field order and stop at the first empty field, so only one toast is
        // shown per tap.
        if (mobile.isEmpty()) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }
        val authCode = etVerificationCode.text.toString()
        if (authCode.isEmpty()) {
            ToastUtils.showShort("请输入验证码")
            return
        }
        val password = etPassword.text.toString()
        if (password.isEmpty()) {
            ToastUtils.showShort("请输入你的新密码")
            return
        }
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        val gson = Gson()
        // A LinkedHashMap keeps insertion order, so Gson writes the JSON object's fields as
        // mobile, password, authCode.
        val map = LinkedHashMap<String,String>()
        map["mobile"] = mobile
        map["password"] = password
        map["authCode"] = authCode
        val string = gson.toJson(map)
        // The body is sent as a raw JSON string, not as form fields.
        val body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), string)
        val service = RetrofitHelper.service(UserService::class.java)
        val call = service.password(body)
        call.enqueue(object : Callback<ApiGeneral> {
            override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                // Retrofit runs these callbacks on the Android main thread, so the dialog and
                // views can be touched here directly.
                dialog.dismiss()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                dialog.dismiss()
                try {
                    // If the response or its body is null, for example on a non-2xx reply, the !!
                    // throws. The catch below turns that into a generic error toast.
                    val result = response!!.body()!!
                    // On a non-success reply nothing is shown, and the user stays on the form with
                    // the inputs kept.
                    if (RetrofitHelper.isSuccess(response)) {
                        ToastUtils.showShort(result.msg ?: "成功")
                        finish()
                        LoginActivity.start(this@RetrievePasswordActivity)
                        // Listeners registered with LocalBroadcastManager for this action string
                        // get this broadcast. It reaches only this app's process.
                        LocalBroadcastManager.getInstance(this@RetrievePasswordActivity).sendBroadcast(Intent("重新登录"))
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }
            }
        })
    }

    /**
     * 找回密码, 获取验证码
     */
    fun getCode() {
        val mobile = etAccount.text.toString()
        if (mobile.isEmpty()) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }
        val dialog = DialogUtils.showProgressDialog(this, "正在获取,请稍候")
        // Disabled before the request so repeated taps cannot send more than one code request. It
        // is enabled again on failure, on a non-success or unreadable reply, or when the countdown
        // ends.
        btnGetCode.isEnabled = false
        val gson = Gson()
        // The JSON object holds the mobile number and the "type" field, which is sent as the
        // string "2".
        val map = LinkedHashMap<String,String>()
        map["mobile"] = mobile
        map["type"] = "2"
        val string = gson.toJson(map)
        val body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), string)
        val service = RetrofitHelper.service(UserService::class.java)
        val call = service.authcode(body)
        call.enqueue(object : Callback<ApiGeneral> {
            override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                TipsUtil.showFailure()
                btnGetCode.isEnabled = true
                dialog.dismiss()
            }

            override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                dialog.dismiss()
                try {
                    val result = response!!.body()!!
                    if (RetrofitHelper.isSuccess(response)) {
                        ToastUtils.showShort(result.msg)
                        // Cancelling an earlier timer first means two timers can never tick on the
                        // same button.
                        mTimerGetCode?.cancel()
                        mTimerGetCode = Timer()
                        // The timer task runs on a background thread with 0 ms delay and a 1000 ms
                        // period. runOnUiThread moves each view update onto the main thread.
                        mTimerGetCode?.schedule(timerTask {
                            runOnUiThread(Runnable {
                                // Example: on the first tick mGetCodeNum is 0, so 60 is shown. The
                                // 60th tick shows 1. On the 61st tick num is 0, so the button is
                                // enabled again after about 60 seconds.
                                val num = 60 - mGetCodeNum
                                if (num == 0) {
                                    btnGetCode.isEnabled = true
                                    btnGetCode.text = "获取验证码"
                                    mTimerGetCode?.cancel()
                                    mGetCodeNum = 0
                                    return@Runnable
                                }
                                btnGetCode.text = num.toString()
                                mGetCodeNum++
                            })
                        }, 0, 1000)
                    } else {
                        // A non-success reply restores the button at once, without a countdown.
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
        fun start(context: Context) {
            val intent = Intent(context, RetrievePasswordActivity::class.java)
            context.startActivity(intent)
        }
    }
}
