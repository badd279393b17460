// Stand-in for Qiniu RTC's com.qiniu.droid.rtc.QNRTCEnv: the one-time set-up of the RTC library.
package com.qiniu.droid.rtc

import android.content.Context

object QNRTCEnv {
    var context: Context? = null
        private set

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
