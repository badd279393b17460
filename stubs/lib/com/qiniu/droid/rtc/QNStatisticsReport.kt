// Stand-in for Qiniu RTC's com.qiniu.droid.rtc.QNStatisticsReport: the engine's periodic
// statistics.
package com.qiniu.droid.rtc

class QNStatisticsReport
