// Stand-in for Qiniu RTC's com.qiniu.droid.rtc.QNRTCSetting: the engine settings; the app keeps the
// defaults.
package com.qiniu.droid.rtc

class QNRTCSetting
