/*
 * Detail screen that requests an opening password as soon as it is created, using the device and
 * household passed by start, then shows the key, its expiry date and a share button. Nothing is
 * validated here: the uuid and id arrive as PasswordOpenDoorActivity sent them, with 0 for a
 * missing id. The share button gets its listener only inside a successful response, so it does
 * nothing before the reply or after a failure.
 */
package com.brivaria.client.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiOpenPassword
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.DateUtils
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PasswordOpenDoorDetailActivity : BaseActivity() {
    companion object {
        fun start(context: Activity, deviceUuid: String, houseHoldId: Int) {
            val intent = Intent(context, PasswordOpenDoorDetailActivity::class.java)
            intent.putExtra("deviceUuid", deviceUuid)
            intent.putExtra("houseHoldId", houseHoldId)
            context.startActivity(intent)
        }
    }

    var deviceUuid = ""
    var houseHoldId = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_open_door_detail)
        initToolbar("密码开门")
        deviceUuid = intent.getStringExtra("deviceUuid")
        houseHoldId = intent.getIntExtra("houseHoldId", 0)
        get()


    }

    private fun get() {
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        val service = RetrofitHelper.service(DoorService::class.java)
        // The Int household id is widened to Long for this service call.
        service.openPassword(deviceUuid, houseHoldId.toLong())
                .enqueue(object : Callback<ApiOpenPassword> {
                    override fun onFailure(call: Call<ApiOpenPassword>?, t: Throwable?) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiOpenPassword>?, response: Response<ApiOpenPassword>?) {
                        dialog.dismiss()
                        try {
                            if (RetrofitHelper.isSuccess(response!!)) {
                                // The key is set before the expiry is read, so a body with a key
                                // but no expireDate still shows the key, then throws into the
                                // catch, which shows the error toast and leaves the share button
                                // without a listener.
                                findViewById<TextView>(R.id.mTvPassword).text = response.body()?.key
                                // A null expireDate throws NullPointerException here, which the
                                // catch below turns into the error toast instead of a blank date.
                                findViewById<TextView>(R.id.mTv).text="有效期至${DateUtils.getDateString(response.body()?.expireDate?: throw NullPointerException())}"
                                findViewById<Button>(R.id.btnSubmit).setOnClickListener {
                                    val shareIntent = Intent()
                                    shareIntent.action = Intent.ACTION_SEND
                                    shareIntent.type = "text/plain"
                                    // The key is read again from the same response when the button
                                    // is tapped, so the shared text matches what is on screen; the
                                    // chooser lets the user pick the app to send it with.
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, response.body()?.key)
                                    startActivity(Intent.createChooser(shareIntent, "开门密码"))
                                }
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
    }
}
