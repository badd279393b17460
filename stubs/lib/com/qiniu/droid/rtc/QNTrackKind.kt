// Stand-in for Qiniu RTC's com.qiniu.droid.rtc.QNTrackKind: the kind of a media track.
package com.qiniu.droid.rtc

enum class QNTrackKind {
    AUDIO,
    VIDEO
}
