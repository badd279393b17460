/*
 * Shows the signed-in user's profile summary and opens the about, profile, do-not-disturb,
 * settings, feedback and phone-binding screens from its rows. refresh fetches user info through
 * Retrofit and, on a successful response, stores it in userInfo and fills in the avatar, nickname
 * and mobile number found under mRootView. It runs once when the view is created. It runs again
 * whenever a local broadcast arrives whose action is this class's simple name, through a receiver
 * registered in onCreate and unregistered in onDestroy. The do-not-disturb row depends on that
 * stored userInfo.
 */
package com.brivaria.client.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.brivaria.client.R
import com.brivaria.client.activity.AboutActivity
import com.brivaria.client.activity.BindPhoneActivity
import com.brivaria.client.activity.DoNotDisturbActivity
import com.brivaria.client.activity.FeedbackActivity
import com.brivaria.client.activity.PersonalDataActivity
import com.brivaria.client.activity.SettingActivity
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiUserInfo
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MineFragment : BaseFragment() {

    lateinit var receiver: BroadcastReceiver
    /**
     * Null until the first successful refresh; the click handlers and the response callback read
     * it.
     */
    var userInfo: ApiUserInfo.Info? = null

    companion object {
        fun newInstance(): MineFragment {
            val args = Bundle()
            val fragment = MineFragment()
            // The bundle is empty; nothing in this class reads arguments.
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                refresh()
            }
        }
        // Any component can trigger a reload by sending a local broadcast whose action equals the
        // runtime class's simple name, which is MineFragment here.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(receiver, IntentFilter(this.javaClass.simpleName))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the same receiver object registered in onCreate, so later broadcasts no
        // longer call refresh.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(receiver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates directly instead of using initRootView, so mRootView is only assigned in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come before refresh, because the response callback looks up its views through
        // mRootView.
        mRootView = view

        //关于我们
        view.findViewById<LinearLayout>(R.id.llAbout).setOnClickListener {
            AboutActivity.start(activity!!)
        }

        //个人资料
        view.findViewById<LinearLayout>(R.id.llPersonalData).setOnClickListener {
            PersonalDataActivity.start(activity!!)
        }

        //免打扰时间
        view.findViewById<LinearLayout>(R.id.llDisturb).setOnClickListener {
            // Opens only once a successful refresh has set userInfo and its closeTips.
            DoNotDisturbActivity.start(activity!!, userInfo?.closeTips ?: return@setOnClickListener)
        }

        //设置
        view.findViewById<LinearLayout>(R.id.llSet).setOnClickListener {
            SettingActivity.start(activity!!)
        }

        //意见反馈
        view.findViewById<LinearLayout>(R.id.LlFeedback).setOnClickListener {
            FeedbackActivity.start(activity!!)
        }

        //绑定手机号
        view.findViewById<LinearLayout>(R.id.mLLBindPhone).setOnClickListener {
            BindPhoneActivity.start(activity!!)
        }

        // Reloads the profile every time the view is created or recreated.
        refresh()
    }

    /**
     * 刷新
     */
    fun refresh() {
        // Runs asynchronously. Retrofit on Android delivers callbacks on the main thread by
        // default, which lets them update views directly.
        RetrofitHelper.service(UserService::class.java).info().enqueue(object : Callback<ApiUserInfo> {
            override fun onFailure(call: Call<ApiUserInfo>?, t: Throwable?) {
                // On a network failure the fragment shows the generic failure tip and logs the
                // throwable, and userInfo keeps its previous value.
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiUserInfo>?, response: Response<ApiUserInfo>?) {
                try {
                    // Only a response that RetrofitHelper.isSuccess accepts updates userInfo and
                    // the screen; any other response changes nothing and shows no message.
                    if (RetrofitHelper.isSuccess(response!!)) {
                        // A null headPic passes an empty string to circleBitmap, and a missing
                        // nickname or mobile shows a fixed placeholder text.
                        userInfo = response.body()!!.info
                        //头像
                        RetrofitHelper.circleBitmap(
                            userInfo!!.headPic ?: "",
                            mRootView.findViewById(R.id.ivHeadPortrait)
                        )
                        //名字
                        mRootView.findViewById<TextView>(R.id.tvUserName).text = userInfo!!.nickname ?: "未设置"
                        //电话号码
                        mRootView.findViewById<TextView>(R.id.mTvMobile).text = userInfo!!.mobile ?: "未绑定"
                    }
                } catch (e: Exception) {
                    // Any exception thrown while reading the body or updating views, such as a
                    // null body or a missing view, is logged and reported with a short toast
                    // instead of crashing.
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }

            }
        })
    }
}
