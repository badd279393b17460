/*
 * Splash screen that requests calendar, microphone and storage permissions, then routes the user.
 * PermissionRationaleListener runs when the system asks for a rationale. Once all are granted, it
 * waits one second and reads the first RConifg row from the activity's mRealm, creating one if
 * none exists. It then opens MainActivity when a non-empty token is stored, or LoginActivity
 * otherwise, and finishes.
 */
package com.brivaria.client.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler

import com.brivaria.client.R
import com.brivaria.client.realm.RConifg
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ScreenUtils
import com.elvishew.xlog.XLog

class StartActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        ScreenUtils.setFullScreen(this)

        PermissionUtils.permission(
                PermissionConstants.CALENDAR,
                PermissionConstants.MICROPHONE,
                PermissionConstants.STORAGE
        ).rationale(PermissionRationaleListener).callback(object : PermissionUtils.FullCallback {
            // Reached only when every requested permission is granted.
            override fun onGranted(permissionsGranted: MutableList<String>) {
                XLog.d("StartActivity.onGrantedpermissionsGranted = [" + permissionsGranted + "]")
                Handler().postDelayed({
                    var rConifg: RConifg? = mRealm.where(RConifg::class.java).findFirst()
                    if (rConifg == null) {
                        // The new row is created inside a transaction, as Realm requires for
                        // writes, and is assigned back so that the token check below sees it.
                        mRealm.executeTransaction { realm -> rConifg = mRealm.createObject(RConifg::class.java) }
                    }
                    // A stored token means the user is already logged in
                    if (rConifg?.token?.isNotEmpty() == true) {
                        MainActivity.start(this@StartActivity)
                    } else {
                        LoginActivity.start(this@StartActivity)
                    }
                    finish()
                }, 1000)
            }

            override fun onDenied(permissionsDeniedForever: MutableList<String>, permissionsDenied: MutableList<String>) {
                XLog.d("StartActivity.onDeniedpermissionsDeniedForever = [" + permissionsDeniedForever + "], permissionsDenied = [" + permissionsDenied + "]")
                // If any permission is denied for good, the app's system settings page opens so it
                // can be granted there; with only temporary denials nothing more happens and the
                // splash screen stays open.
                if (!permissionsDeniedForever.isEmpty()) {
                    val intent = Intent()
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                }
            }
        }).request()
    }
}
