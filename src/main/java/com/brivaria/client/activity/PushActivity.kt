/*
 * Handles a tapped push notification through the push SDK's popup activity. For one specific title
 * it builds a BodyConnected from the notification's extra map and opens CallActivity. It finishes
 * after handling any notification.
 */
package com.brivaria.client.activity

import android.content.Context
import android.os.Bundle
import com.alibaba.sdk.android.push.AndroidPopupActivity
import com.brivaria.client.R
import com.brivaria.client.retrofit.entity.BodyConnected
import com.elvishew.xlog.XLog

class PushActivity : AndroidPopupActivity() {

    override fun onSysNoticeOpened(title: String?, summary: String?, extraMap: MutableMap<String, String>?) {
        XLog.d("p0 = [${title}], p1 = [${summary}], p2 = [${extraMap}]")
        // Missing extras become empty strings and a missing expireTime becomes 0; the summary goes
        // to CallActivity with them.
        when (title) {
            "请求开门" -> {
                val extras = extraMap!!
                CallActivity.start(
                    this, BodyConnected(
                        extras["guid"] ?: "",
                        extras["mac"] ?: "",
                        extras["roomNumber"] ?: "",
                        extras["pic"] ?: "",
                        (extras["expireTime"] ?: "0").toLong(),
                        extras["clientQiniuToken"] ?: ""
                    ),
                    summary
                )
            }
        }
        // Runs for every title, so this activity does not stay open after handling a notification.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push)
    }
}
