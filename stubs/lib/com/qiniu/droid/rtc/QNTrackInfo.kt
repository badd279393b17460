// Stand-in for Qiniu RTC's com.qiniu.droid.rtc.QNTrackInfo: one published media track.
package com.qiniu.droid.rtc

class QNTrackInfo(val trackKind: QNTrackKind)
