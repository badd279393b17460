/*
 * Settings screen with three rows: change password, log out and clear cache. Logging out first
 * asks for confirmation in a dialog. On confirm it sends a local broadcast with the action 重新登录,
 * opens LoginActivity and asks the app's push service to remove an alias, only logging the
 * outcome. The clear-cache row is handled by ClearCacheClickListener.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.widget.LinearLayout

import com.alibaba.sdk.android.push.CommonCallback
import com.brivaria.client.AppContext
import com.brivaria.client.R
import com.blankj.utilcode.util.Utils
import com.elvishew.xlog.XLog

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initToolbar("设置")
        initView()
    }

    private fun initView() {
        findViewById<LinearLayout>(R.id.llChangePassword).setOnClickListener { RetrievePasswordActivity.start(this@SettingActivity) }
        findViewById<LinearLayout>(R.id.llLogout).setOnClickListener {
            AlertDialog.Builder(this@SettingActivity)
                    .setTitle("提示")
                    .setMessage("是否退出当前用户")
                    .setPositiveButton("退出") { di, i ->
                        LocalBroadcastManager.getInstance(Utils.getApp()).sendBroadcast(Intent("重新登录"))
                        // Started from the application context rather than from this activity; the
                        // broadcast just before it lets any listening screen react to the logout.
                        LoginActivity.start(Utils.getApp())
                        (application as AppContext).push.removeAlias("", object : CommonCallback
                        {
                            // Both push callbacks only log, so the logout goes ahead whether the
                            // alias removal succeeds or fails.
                            override fun onSuccess(response: String?) {
                                XLog.d("推送清除别名成功" + response + "...")
                            }

                            override fun onFailed(errorCode: String?, errorMessage: String?) {
                                XLog.d("推送清除别名失败" + errorCode + "..." + errorMessage)
                            }
                        })
                    }
                    .setNegativeButton("取消", null)
                    .create().show()
        }
        findViewById<LinearLayout>(R.id.llClearCache).setOnClickListener(ClearCacheClickListener)
    }

    companion object {

        /**
         * Launches the screen; it needs no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }


}
