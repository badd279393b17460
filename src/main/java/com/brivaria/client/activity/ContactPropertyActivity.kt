/*
 * Sends a message from the user to property management. The submit button first requires both the
 * content and the phone field to be non-empty. It then shows a progress dialog and builds a JSON
 * body holding the content, the phone and the room id from the Realm-stored config. The body is
 * posted through `UserService.contactProperty`. The dialog closes on either outcome, and the
 * screen finishes only when `RetrofitHelper.isSuccess` accepts the response.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brivaria.client.R
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_contact_property.*
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactPropertyActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ContactPropertyActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_property)
        initToolbar("联系物业")
        btnSubmit.setOnClickListener {
            // The checks run in order, so an empty content field is reported before an empty phone
            // field. Only emptiness is checked here.
            if (etContent.text.toString().isEmpty()) {
                ToastUtils.showShort("请填写您要阐述的内容")
                return@setOnClickListener
            }
            if (etContactInformation.text.toString().isEmpty()) {
                ToastUtils.showShort("请填写手机号码")
                return@setOnClickListener
            }
            val dialog = DialogUtils.showProgressDialog(this, "请稍候")
            // The config comes from the activity's Realm instance and may be absent.
            val config = RConifg.get(mRealm)
            // `linkedMapOf` keeps insertion order, so the JSON keys come out as content, mobile,
            // roomId.
            val data = linkedMapOf<String, String>()
            data.put("content", etContent.text.toString())
            data.put("mobile", etContactInformation.text.toString())
            // Falls back to "0" when there is no config or no room id; a room id of 12 is sent as
            // "12".
            data.put("roomId", if (config == null || config.roomId == null) "0" else config.roomId.toString())

            // Gson turns the map into a flat JSON object of strings, sent with an explicit JSON
            // media type.
            val body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), Gson().toJson(data))
            RetrofitHelper.service(UserService::class.java)
                    .contactProperty(body)
                    .enqueue(object : Callback<ApiGeneral> {
                        override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                            TipsUtil.showFailure()
                            dialog.dismiss()
                        }

                        override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                            // The dialog is dismissed before parsing, so it closes even if the
                            // code below throws.
                            dialog.dismiss()
                            try {
                                // The server's message is shown whether or not the call succeeded,
                                // with a default when `msg` is null. A null response or body
                                // throws into the catch.
                                ToastUtils.showShort(response!!.body()!!.msg ?: "成功")
                                if (RetrofitHelper.isSuccess(response)) {
                                    // The screen closes only on success; on failure it stays open
                                    // with the input kept, so the user can resubmit.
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


}
