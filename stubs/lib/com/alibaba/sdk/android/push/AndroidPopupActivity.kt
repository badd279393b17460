// Stand-in for Aliyun push's com.alibaba.sdk.android.push.AndroidPopupActivity: the screen a
// vendor-channel notification opens. It hands the intent's "title", "summary" and "extras" (a Map
// or a Bundle of strings) to onSysNoticeOpened.
package com.alibaba.sdk.android.push

import android.app.Activity
import android.os.Bundle

abstract class AndroidPopupActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val extras = when (val value = intent.extras?.get("extras")) {
            is Map<*, *> -> value.entries.associate { it.key.toString() to it.value.toString() }.toMutableMap()
            is Bundle -> value.keySet().associateWith { value.getString(it) ?: "" }.toMutableMap()
            else -> null
        }
        onSysNoticeOpened(intent.getStringExtra("title"), intent.getStringExtra("summary"), extras)
    }

    protected abstract fun onSysNoticeOpened(title: String?, summary: String?, extraMap: MutableMap<String, String>?)
}
