/*
 * Hosts three tabs and switches between three fragments that are all added once and then shown or
 * hidden, so each keeps its state. The tab listener keeps position as the last allowed tab and
 * refuses the second tab until BuildingHelper holds a household id, snapping back to position. On
 * creation it also asks UpdateManager to check for a newer build, with the parser deciding from
 * the server JSON whether one exists.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment

import com.brivaria.client.Helper.BuildingHelper
import com.brivaria.client.R
import com.brivaria.client.fragment.MessageFragment
import com.brivaria.client.fragment.MineFragment
import com.brivaria.client.fragment.PortkeysFragment
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson

import ezy.boost.update.IUpdateParser
import ezy.boost.update.UpdateInfo
import ezy.boost.update.UpdateManager

import com.brivaria.client.retrofit.entity.VersionData

class MainActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            val mIntent = Intent(context, MainActivity::class.java)
            context.startActivity(mIntent)
        }
    }

    /**
     * Indexes match tab order: 0 PortkeysFragment, 1 MessageFragment, 2 MineFragment; the listener
     * shows mFragments[i] for tab i.
     */
    val mFragments = arrayListOf<Fragment>()
    // The first tab is selected by addTab before the listener exists, so position starts there;
    // with -1 a blocked 服务 tab could not fall back to it.
    var position = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()
        checkUpdate()
    }

    private fun initView() {
        // Tabs are added before the listener is set, so the automatic selection of the first added
        // tab never reaches onTabSelected.
        findViewById<TabLayout>(R.id.tabs).newTab().let {
            it.setCustomView(R.layout.tab)
            it.setIcon(R.drawable.tab_1)
            it.text = "钥匙"
            findViewById<TabLayout>(R.id.tabs).addTab(it)
        }
        findViewById<TabLayout>(R.id.tabs).newTab().let {
            it.setCustomView(R.layout.tab)
            it.setIcon(R.drawable.tab_0)
            it.text = "服务"
            findViewById<TabLayout>(R.id.tabs).addTab(it)
        }
        findViewById<TabLayout>(R.id.tabs).newTab().let {
            it.setCustomView(R.layout.tab)
            it.setIcon(R.drawable.tab_2)
            it.text = "我的"
            findViewById<TabLayout>(R.id.tabs).addTab(it)
        }

        findViewById<TabLayout>(R.id.tabs).setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {

            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                val tabPosition = tab!!.position

                // Tab 1 is refused while houseHoldId is -1: the previous tab is selected again and
                // the method returns before position changes. E.g. from tab 2, tapping tab 1 shows
                // the toast and selects tab 2 again.
                if (tabPosition ==1){
                    BuildingHelper.get().houseHoldId.let {
                        if (it == -1){
                            ToastUtils.showShort("您还未选择社区")
                            findViewById<TabLayout>(R.id.tabs).getTabAt(position)?.select()
                            return
                        }
                    }

                }
                position = tabPosition
                // Guards selections that arrive before the fragments are added below; once they
                // exist, only the chosen one is shown, e.g. tab 2 shows mFragments[2] and hides 0
                // and 1.
                if (mFragments.size > tabPosition) {
                    val transaction = supportFragmentManager.beginTransaction()
                    for (i in 0 until mFragments.size) {
                        if (i == tabPosition) {
                            transaction.show(mFragments[tabPosition])
                        } else {
                            transaction.hide(mFragments[i])
                        }
                    }
                    // commitAllowingStateLoss does not throw if the activity state is already
                    // saved, but such a commit can be lost on restore.
                    transaction.commitAllowingStateLoss()
                }
            }
        })
        mFragments.add(PortkeysFragment.newInstance())
        mFragments.add(MessageFragment.newInstance())
        mFragments.add(MineFragment.newInstance())
        // Tab 0 is already selected from addTab, so this reaches only onTabReselected, which does
        // nothing; the initial visibility comes from the transaction below.
        findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.select()

        supportFragmentManager.beginTransaction()
                .add(R.id.flFragment, mFragments[0])
                .add(R.id.flFragment, mFragments[1])
                .add(R.id.flFragment, mFragments[2])
                .show(mFragments[0])
                .hide(mFragments[1])
                .hide(mFragments[2])
                .commitAllowingStateLoss()
    }

    private fun checkUpdate() {
        // setWifiOnly(false) lets the check run on any network; the parser turns the fetched text
        // into an UpdateInfo.
        UpdateManager.create(this).setUrl("https://app.update.example/api/app/YOUR_APP_ID").setWifiOnly(false).setParser(object : IUpdateParser {
            override fun parse(source: String): UpdateInfo? {
                val gson = Gson()
                val versionData: VersionData = gson.fromJson(source, VersionData::class.java)

                val info = UpdateInfo()
                // An update is offered only when the installed version code is lower than the
                // server's, e.g. 12 < 13; versionCode is a string, so a non-numeric value throws
                // from toInt. Otherwise info is returned with its defaults.
                if (AppUtils.getAppVersionCode() < versionData.data.version.versionCode.toInt()) {
                    info.hasUpdate = true                       //发现新版本
                    info.url = versionData.data.version.installUrl      //新应用URL地址
                    info.md5 = versionData.data.version._id
                    info.size = versionData.data.version.size / 1024 * 1024L          //新应用大小(单位byte)
                    info.updateContent = versionData.data.version.changelog  //升级描述
                    info.versionName = versionData.data.version.versionStr   //显示版本号
                    // Any updateMode other than silent or force leaves both flags unset.
                    if (versionData.data.version.updateMode == "silent") {
                        info.isSilent = true
                    } else if (versionData.data.version.updateMode == "force") {
                        info.isForce = true
                    }
                }

                return info
            }
        }).check()
    }

}
