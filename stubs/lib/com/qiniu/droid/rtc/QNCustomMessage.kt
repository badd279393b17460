// Stand-in for Qiniu RTC's com.qiniu.droid.rtc.QNCustomMessage: a message sent in the room.
package com.qiniu.droid.rtc

class QNCustomMessage
