/*
 * Shows the about screen with the installed version name, a dialog introducing the app, a link to
 * the bundled terms-of-service page and a manual update check. Tapping the version row runs
 * checkUpdate. That hands UpdateManager an anonymous IUpdateParser, which turns the fetched JSON
 * into an UpdateInfo for the library to act on.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView

import com.brivaria.client.R
import com.blankj.utilcode.util.AppUtils
import com.brivaria.client.retrofit.entity.VersionData
import com.elvishew.xlog.XLog
import com.google.gson.Gson

import ezy.boost.update.IUpdateParser
import ezy.boost.update.UpdateInfo
import ezy.boost.update.UpdateManager

class AboutActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)
        initToolbar("关于")

        val tvVersionName = findViewById<TextView>(R.id.tvVersionName)
        tvVersionName.text = AppUtils.getAppVersionName()
        findViewById<LinearLayout>(R.id.mLLBriefIntroduction).setOnClickListener{
            val title = String.format("%s简介", getString(R.string.app_name))
            // The three %s slots are filled in order with the company name string, then the app
            // name twice; the formatted text itself is fixed.
            val message = String.format("%s是一家以智慧社区服务为主营业务的综合型互联网平台公司。公司产品“%s城中村流动人口管理系统”是一个集社区智能安全管理、智慧社区服务运营、数字化社区媒体广告等业务为一体的社区综合性管理平台，系统以人脸识别技术为核心，以智能人脸识别门禁、区域实时人脸识别监控为手段，打造“点——面”结合的新型小区安全防护体系，创造新型智能化安全管理小区。%s以积极响应国家“互联网+”号召为发展方向 ；以服务于社区管理智能化产业升级为主要目标 ；以打造移动互联网时代智慧社区新生活为企业使命。在移动互联网逐渐普及的时代背景下与社区合作伙伴们的鼎力支持下，逐步成为智慧社区行业的领导者。", getString(R.string.公司名称), getString(R.string.app_name), getString(R.string.app_name))
            AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("确定", null)
                    .create()
                    .show()
        }
        findViewById<LinearLayout>(R.id.mLlService).setOnClickListener{
            // Opens a page packaged in the app's assets, so no network is needed to show the
            // terms.
            WebViewActivity.start(this, "服务条款", "file:///android_asset/termsService.html")
        }
        val mTvCopyright = findViewById<TextView>(R.id.mTvCopyright)
        mTvCopyright.text = "©2018 Inc."

        findViewById<LinearLayout>(R.id.llVersion).setOnClickListener {
            checkUpdate()
        }

    }

    companion object {
        fun start(context: Context){
            val intent = Intent(context, AboutActivity::class.java)
            context.startActivity(intent)
        }
    }

    private fun checkUpdate() {
        // 手动更新，需要提示正在检查的时候，使用如下代码
        UpdateManager.create(this).setUrl("https://update.example/api/app/APP_ID").setWifiOnly(false).setParser(object : IUpdateParser {
            // Receives the raw response text. The text is logged, parsed with Gson into
            // VersionData, and then used to fill an UpdateInfo.
            override fun parse(source: String): UpdateInfo {
                XLog.d("source = [" + source + "]")
                val versionData = Gson().fromJson(source, VersionData::class.java)
                val updateInfo = UpdateInfo()
                // The server sends versionCode as text, and toInt throws NumberFormatException if
                // it is not numeric. Example: installed 5 and server "6" marks an update; server
                // "5" or "4" skips the whole block.
                if (AppUtils.getAppVersionCode() < versionData.data.version.versionCode.toInt()) {
                    updateInfo.hasUpdate = true
                    updateInfo.url= versionData.data.version.installUrl
                    updateInfo.md5 = versionData.data.version._id
                    updateInfo.size = (versionData.data.version.size / 1024 * 1024).toLong()
                    updateInfo.updateContent = versionData.data.version.changelog
                    updateInfo.versionName = versionData.data.version.versionStr
                    // Any updateMode other than these two leaves both flags at their default
                    // values, giving a normal prompt-style update.
                    when (versionData.data.version.updateMode) {
                        "silent" -> updateInfo.isSilent = true
                        "force" -> updateInfo.isForce = true
                    }
                }
                // When the server version is not newer, this UpdateInfo carries only its defaults,
                // with hasUpdate never set.
                return updateInfo
            }
        }).setManual(true)
                .check()
    }
}
