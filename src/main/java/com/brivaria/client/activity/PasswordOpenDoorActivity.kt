/*
 * Entry screen for password door opening. It reads the device uuid and household id set by start,
 * closes when the uuid is empty, and otherwise hands both values unchanged to
 * PasswordOpenDoorDetailActivity from the button. The options menu reuses one item to open
 * PasswordRecordActivity with the uuid alone.
 */
package com.brivaria.client.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Button

import com.brivaria.client.R
import com.blankj.utilcode.util.ToastUtils

class PasswordOpenDoorActivity : BaseActivity() {
    companion object {
        fun start(context: Activity, deviceUuid: String, houseHoldId: Int) {
            val intent = Intent(context, PasswordOpenDoorActivity::class.java)
            intent.putExtra("deviceUuid", deviceUuid)
            intent.putExtra("houseHoldId", houseHoldId)
            context.startActivity(intent)
        }
    }

    var deviceUuid = ""
    var houseHoldId = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_open_door)
        initToolbar("密码开门")
        deviceUuid = intent.getStringExtra("deviceUuid")
        // Zero is the fallback for a missing household id and, unlike the uuid below, is not
        // checked; it is passed on as is.
        houseHoldId = intent.getIntExtra("houseHoldId", 0)

        if (deviceUuid.isEmpty()) {
            ToastUtils.showShort("发生错误,请稍后再试")
            finish()
            return
        }

        findViewById<Button>(R.id.btnNext).setOnClickListener {
            PasswordOpenDoorDetailActivity.start(this, deviceUuid, houseHoldId)

        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater?.inflate(R.menu.menu_common, menu)
        // The first item of the shared menu layout is reused with a new title, and returning true
        // from its listener marks the click as handled.
        menu?.findItem(R.id.menu_item1)?.apply {
            title = "申请记录"
            setOnMenuItemClickListener {
                PasswordRecordActivity.start(this@PasswordOpenDoorActivity, deviceUuid)
                return@setOnMenuItemClickListener true
            }
        }
        return super.onCreateOptionsMenu(menu)
    }
}
