/*
 * Lets the user choose one of three do-not-disturb settings. The activity is started with the
 * current closeTips value and shows a check image beside the matching row. Tapping a row sends the
 * new value to the server. On success the check image moves and a local broadcast is sent. On a
 * network failure only a toast is shown.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View

import com.brivaria.client.R
import com.brivaria.client.fragment.MineFragment
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_do_not_disturb.*

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DoNotDisturbActivity : BaseActivity() {

    /**
     * Set once in onCreate from the launch extra; -1 means the extra was missing.
     */
    var closeTips: Int = -1

    companion object {
        fun start(context: Context, closeTips: Int) {
            val intent = Intent(context, DoNotDisturbActivity::class.java)
            intent.putExtra("closeTips", closeTips)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_do_not_disturb)
        initToolbar("免打扰")
        initView()
        // With the -1 default, a launch without the extra reaches the else branch, which shows a
        // toast and closes the activity.
        closeTips = intent.getIntExtra("closeTips", -1)
        when (closeTips) {
            // Value to image mapping: 0 uses mImgThree, 1 uses mImgOne and 2 uses mImgTwo, in the
            // same order as the row listeners in initView.
            0 -> mImgThree.visibility = View.VISIBLE
            1 -> mImgOne.visibility = View.VISIBLE
            2 -> mImgTwo.visibility = View.VISIBLE
            else -> {
                ToastUtils.showShort("发生错误,请稍后再试")
                finish()
            }
        }
    }

    private fun initView() {
        constraintLayout.setOnClickListener {
            setTips(1)
        }
        constraintLayout2.setOnClickListener {
            setTips(2)
        }
        constraintLayout3.setOnClickListener {
            setTips(0)
        }
    }

    private fun setTips(mCloseTips: Int) {
        // The progress dialog is dismissed in both callbacks, so every finished call closes it.
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        // Serialized as a one-key JSON object, for example {"closeTips":2}.
        val map = LinkedHashMap<String, Int>()
        map["closeTips"] = mCloseTips
        val body = RequestBody.create(
                MediaType.parse("application/json;charset=UTF-8"), Gson().toJson(map)
        )
        RetrofitHelper.service(UserService::class.java).tips(body).enqueue(
                object : Callback<ApiGeneral> {
                    override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                        dialog.dismiss()
                        ToastUtils.showShort("设置失败")
                    }

                    override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                        dialog.dismiss()
                        // A response that isn't a success only closes the dialog, leaving the
                        // images and the message unchanged.
                        if (RetrofitHelper.isSuccess(response)) {
                            ToastUtils.showShort("设置成功")
                            // All three images are hidden first so only the newly chosen one stays
                            // visible.
                            mImgOne.visibility = View.GONE
                            mImgTwo.visibility = View.GONE
                            mImgThree.visibility = View.GONE
                            when (mCloseTips) {
                                0 -> mImgThree.visibility = View.VISIBLE
                                1 -> mImgOne.visibility = View.VISIBLE
                                2 -> mImgTwo.visibility = View.VISIBLE
                            }
                            // The broadcast action is MineFragment's simple class name, so only
                            // receivers registered for that string get it.
                            val action = MineFragment::class.java.simpleName
                            val broadcast = Intent(action)
                            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcast)
                        }
                    }
                }
        )
    }
}
