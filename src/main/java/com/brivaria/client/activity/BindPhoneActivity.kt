/*
 * Binds a mobile number to the account in two steps: getCode posts the number to request a
 * verification code, then bind posts the number together with the entered code. Each request is a
 * JSON body built from a string map with Gson and sent asynchronously with Retrofit's enqueue,
 * while a progress dialog stays up until a reply or failure arrives. After a successful code
 * request, a Timer counts the code button down. mGetCodeNum and mTimerGetCode hold that countdown
 * across ticks, and onDestroy cancels the timer. A successful bind closes the screen.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.gson.Gson

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_bind_phone.*

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BindPhoneActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, BindPhoneActivity::class.java)
            context.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        initToolbar("绑定手机号")
        // Must come after setContentView, because the synthetic view properties used by initView
        // are looked up in the inflated layout.
        initView()
    }

    private fun initView() {
        btnGetCode.setOnClickListener {
            getCode()
        }

        btnSubmit.setOnClickListener {
            bind()
        }
    }

    /**
     * Counts the countdown ticks already shown; the button label is 60 minus this value.
     */
    var mGetCodeNum = 0
    /**
     * Stays null until the first successful code request, and each later success replaces it.
     */
    var mTimerGetCode: Timer? = null

    override fun onDestroy() {
        super.onDestroy()
        // A running countdown would go on touching this screen's views.
        mTimerGetCode?.cancel()
    }

    fun bind() {
        //电话号码
        if (etPhone.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }
        if (etVerificationCode.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入验证码")
            return
        }

        // The dialog is dismissed in both callbacks, so it never outlives the request.
        val dlg = DialogUtils.showProgressDialog(this,"正在获取,请稍候")

        val map = mutableMapOf<String, String>()
        map["mobile"] = etPhone.text.toString().trim()
        map["authCode"] = etVerificationCode.text.toString().trim()

        val body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), Gson().toJson(map))
        val service = RetrofitHelper.service(UserService::class.java)
        service.bindMobile(body).enqueue(object : Callback<ApiGeneral> {
            override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                TipsUtil.showFailure()
                dlg.dismiss()
            }

            override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                dlg.dismiss()
                try {
                    // A null response or body makes these !! throw, and the catch then shows the
                    // generic error toast.
                    val result = response!!.body()!!
                    // Shown before the success check, so the server's msg appears whether binding
                    // worked or not.
                    ToastUtils.showShort(result.msg)
                    if (RetrofitHelper.isSuccess(response)) {
                        // On an unsuccessful result the screen stays open so the user can correct
                        // the input and retry.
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
        if (etPhone.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }

        val dlg = DialogUtils.showProgressDialog(this,"正在获取,请稍候")

        // Disabled before the request so repeated taps cannot send several code requests; the
        // failure path, the unsuccessful-response path and an unreadable reply turn it back on.
        btnGetCode.isEnabled = false

        val service = RetrofitHelper.service(UserService::class.java)

        val map = mutableMapOf<String, String>()
        map["mobile"] = etPhone.text.toString()
        map["type"] = "3"

        val body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), Gson().toJson(map))
        service.authcode(body).enqueue(object : Callback<ApiGeneral> {
            override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                TipsUtil.showFailure()
                btnGetCode.isEnabled = true
                dlg.dismiss()
            }

            override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                dlg.dismiss()
                try {
                    val result = response!!.body()!!
                    if (RetrofitHelper.isSuccess(response)) {
                        ToastUtils.showShort(result.msg)
                        // Cancels any earlier countdown first, so two timers never tick the same
                        // label at once.
                        mTimerGetCode?.cancel()
                        mTimerGetCode = Timer()
                        // 60-second countdown on the button, ticking once per second
                        mTimerGetCode?.schedule(object : TimerTask() {
                            override fun run() {
                                // TimerTask.run executes on the timer's background thread, so
                                // label and enabled-state changes are posted to the main thread.
                                runOnUiThread {
                                    val num = 60 - mGetCodeNum
                                    // With mGetCodeNum at 0 the label reads 60, and at 59 it reads
                                    // 1. On the 61st tick num is 0, so the button is restored.
                                    if (num == 0) {
                                        btnGetCode.isEnabled = true
                                        btnGetCode.text = "获取验证码"
                                        mTimerGetCode?.cancel()
                                        // Resetting the count lets the next successful request
                                        // start again from 60.
                                        mGetCodeNum = 0
                                    } else {
                                        btnGetCode.text = num.toString()
                                        mGetCodeNum++
                                    }
                                }
                            }
                        }, 0, 1000)
                    } else {
                        // The request was refused, so the button is re-enabled with its default
                        // label instead of starting a countdown.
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
}
