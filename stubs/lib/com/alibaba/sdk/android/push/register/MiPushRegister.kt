// Stand-in for Aliyun push's com.alibaba.sdk.android.push.register.MiPushRegister: the Xiaomi
// helper channel. There is no vendor channel here, so registering only logs.
package com.alibaba.sdk.android.push.register

import android.content.Context
import android.util.Log

object MiPushRegister {
    @JvmStatic
    fun register(context: Context, appId: String, appKey: String) {
        Log.i("MiPushRegister", "register ${context.packageName} appId=$appId")
    }
}
