/*
 * Shows a feedback screen where the user can either dial the support number or submit a contact
 * value and feedback text. On submit, both fields must be non-empty, and a progress dialog stays
 * up while the request runs. The trimmed values are sent as a JSON body through
 * UserService.feedback, asynchronously. The server's message is shown either way, and the screen
 * closes only when RetrofitHelper.isSuccess accepts the response.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import kotlinx.android.synthetic.main.activity_feedback.*
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 *　意见反馈
 */
class FeedbackActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initToolbar("意见反馈")
        initView()
    }

    private fun initView() {
        mLLCall.setOnClickListener {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${getString(R.string.tel)}"))
            startActivity(intent)
        }
        btnSubmit.setOnClickListener {
            val mobile = etContactInformation.text.toString()
            if (mobile.isEmpty()) {
                ToastUtils.showShort("请输入你的联系方式")
                return@setOnClickListener
            }

            val content = etContent.text.toString()
            if (content.isEmpty()) {
                ToastUtils.showShort("请输入反馈内容")
                return@setOnClickListener
            }
            val progressDialog = DialogUtils.showProgressDialog(this, "请稍候")

            // Gson turns this map into one JSON object, e.g. {"content":"slow
            // login","mobile":"123"}, with both values trimmed.
            val jsonMap = mutableMapOf<String, String>()
            jsonMap["content"] = etContent.text.toString().trim()
            jsonMap["mobile"] = etContactInformation.text.toString().trim()

            val jsonBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), Gson().toJson(jsonMap))
            val service = RetrofitHelper.service(UserService::class.java)
            val call = service.feedback(jsonBody)
            call.enqueue(object : Callback<ApiGeneral> {
                override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                    TipsUtil.showFailure()
                    progressDialog.dismiss()
                }

                override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                    // Dismissing before parsing means the dialog closes even if the body handling
                    // below throws.
                    progressDialog.dismiss()
                    try {
                        // body() is null for a non-2xx response, so the !! throws here and the
                        // catch shows the generic error instead.
                        val result = response.body()!!
                        // The fallback text shows only when msg is null. A server failure message
                        // also lands here, and the form stays open for another try.
                        ToastUtils.showShort(result.msg ?: "反馈成功")
                        if (RetrofitHelper.isSuccess(response)) {
                            finish()
                        }
                    } catch (e: Exception) {
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }
            })
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, FeedbackActivity::class.java)
            context.startActivity(intent)
        }
    }
}
