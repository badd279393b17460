// Stand-in for Aliyun push's com.alibaba.sdk.android.push.huawei.HuaWeiRegister: the Huawei
// helper channel. There is no vendor channel here, so registering only logs.
package com.alibaba.sdk.android.push.huawei

import android.app.Application
import android.util.Log

object HuaWeiRegister {
    @JvmStatic
    fun register(application: Application?) {
        Log.i("HuaWeiRegister", "register ${application?.packageName}")
    }
}
