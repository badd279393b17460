/*
 * Shows one door device and lets the user open it remotely or pin a launcher shortcut to this
 * screen. The start helper packs the household id, device uuid and device name into the intent
 * extras, and onCreate reads them back before wiring either button, because both click handlers
 * capture those values and the launch intent itself. The open button posts DoorService.open and
 * reports the result in a toast. The shortcut button confirms with a dialog and then calls
 * installShortCut, which pins through ShortcutManager on API 26 and later and sends the legacy
 * launcher broadcast below that.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.TextView

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OpenDoorActivity : BaseActivity() {
    companion object {
        fun start(context: Context, houseHoldId: Int, deviceUuid: String, deviceName: String) {
            val intent = Intent(context, OpenDoorActivity::class.java)
            intent.putExtra("houseHoldId", houseHoldId)
            intent.putExtra("deviceUuid", deviceUuid)
            intent.putExtra("deviceName", deviceName)
            context.startActivity(intent)
        }
    }

    /**
     * -1 marks a missing household id; onCreate compares against it to reject an incomplete
     * launch.
     */
    var houseHoldId = -1
    var deviceUuid = ""
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(R.layout.activity_opne_door)
        initToolbar("远程开门")

        houseHoldId = intent.getIntExtra("houseHoldId", -1)
        deviceUuid = intent.getStringExtra("deviceUuid")
        // The name falls back to an empty string when absent, and the screen still opens with it,
        // but the shortcut button then refuses because the name doubles as the shortcut's id and
        // label.
        val deviceName=intent.getStringExtra("deviceName")?:""
        findViewById<TextView>(R.id.tvDeviceName).text=deviceName
        // Only the household id and uuid are required here: a default -1 or an empty uuid closes
        // the screen before any button is wired, so the handlers below never run with them.
        if (houseHoldId == -1 || deviceUuid.isEmpty()) {
            ToastUtils.showShort("发生错误,请稍后再试")
            finish()
            return
        }


        findViewById<TextView>(R.id.mTvOpenDoor).setOnClickListener {
            // The progress dialog is dismissed in both callbacks, so every outcome of the request
            // clears it.
            val dialog = DialogUtils.showProgressDialog(this, "请稍候")
            val service = RetrofitHelper.service(DoorService::class.java)
            service.open(deviceUuid, houseHoldId)
                    .enqueue(object : Callback<ApiGeneral> {
                        override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                            dialog.dismiss()
                            TipsUtil.showFailure()
                            XLog.w("", t)
                        }

                        override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                            dialog.dismiss()
                            try {
                                // A null response or body throws from the !! operators, and the
                                // catch turns that into a logged warning and an error toast; when
                                // isSuccess rejects the response, nothing is shown here.
                                if (RetrofitHelper.isSuccess(response!!)) {
                                    // The server's msg is shown when present, otherwise a fixed
                                    // success text.
                                    ToastUtils.showShort(response.body()!!.msg ?: "开门成功")
                                }
                            } catch (e: Exception) {
                                XLog.w("", e)
                                ToastUtils.showShort("发生错误,请稍后再试")
                            }
                        }
                    })
        }

        findViewById<TextView>(R.id.tvAddShortcut).setOnClickListener {
            if (deviceName.isEmpty()){
                ToastUtils.showShort("当前门禁无法创建快捷方式")
                return@setOnClickListener
            }

            AlertDialog.Builder(this@OpenDoorActivity)
                    .setMessage("本功能可以用于快速打开远程开门页面,但是个别机型可能不支持,并且需要手动打开快捷方式权限,请在添加前允许该权限")
                    .setPositiveButton("添加快捷方式", { di, i ->
                        installShortCut(deviceName,R.mipmap.ic_launcher,intent)
                    })
                    .setNegativeButton("取消",{di,i->
                        })
                    .setNeutralButton("去设置权限",{di,i->
                        PermissionUtils.launchAppDetailsSettings()
                    })
                    .create()
                    .show()
        }
    }

    /**
     * On API 26 and later the name is the ShortcutInfo id, so two doors with the same name map to
     * the same shortcut id; older systems get the launcher broadcast instead.
     */
    fun installShortCut(name: String, icon: Int, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val shortcutManager =
                    getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            // setFlags replaces every flag the launch intent had with NEW_TASK, and the next line
            // adds RESET_TASK_IF_NEEDED, the pair a launcher uses to start an app.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

            // built after the intent is set up, since the builder copies it
            val shortcutInfo = ShortcutInfo.Builder(this, name)
                    .setIcon(Icon.createWithResource(this, icon))
                    .setShortLabel(name)
                    .setIntent(intent)
                    .build()
            // With a null callback the app gets no notice of whether the user accepted the pin
            // request, and the boolean result is not checked.
            shortcutManager.requestPinShortcut(shortcutInfo, null)

        } else {
            val shortcut = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            //快捷方式名称
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
            // Asks the launcher not to add a second icon when one with the same name already
            // exists.
            shortcut.putExtra("duplicate", false)

            //快捷图标
            val iconRes = Intent.ShortcutIconResource.fromContext(this, icon)
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes)
            //点击快捷方式的操作
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent)
            // The broadcast returns no result, so whether a shortcut appears depends on the
            // launcher handling this action.
            sendBroadcast(shortcut)
        }


    }
}
