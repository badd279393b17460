// Stand-in for Qiniu RTC's com.qiniu.droid.rtc.model.QNAudioDevice: the device that plays the
// call's audio.
package com.qiniu.droid.rtc.model

class QNAudioDevice
