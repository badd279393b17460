// Stand-in for Qiniu RTC's com.qiniu.droid.rtc.QNRoomState: the state of the engine in its room.
package com.qiniu.droid.rtc

enum class QNRoomState {
    IDLE,
    CONNECTING,
    CONNECTED
}
