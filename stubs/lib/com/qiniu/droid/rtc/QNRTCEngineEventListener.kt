// Stand-in for Qiniu RTC's com.qiniu.droid.rtc.QNRTCEngineEventListener: the events of the engine
// and of its room.
package com.qiniu.droid.rtc

import com.qiniu.droid.rtc.model.QNAudioDevice

interface QNRTCEngineEventListener {
    /**
     * The stub engine reports only this event, CONNECTING then CONNECTED after joinRoom; Qiniu's
     * engine can also send the events below.
     */
    fun onRoomStateChanged(state: QNRoomState?)

    fun onRemoteUserJoined(userId: String?, userData: String?)

    fun onRemoteUserLeft(userId: String?)

    fun onLocalPublished(trackInfoList: MutableList<QNTrackInfo>?)

    fun onRemotePublished(userId: String?, trackInfoList: MutableList<QNTrackInfo>?)

    fun onRemoteUnpublished(userId: String?, trackInfoList: MutableList<QNTrackInfo>?)

    fun onRemoteUserMuted(userId: String?, trackInfoList: MutableList<QNTrackInfo>?)

    fun onSubscribed(userId: String?, trackInfoList: MutableList<QNTrackInfo>?)

    fun onKickedOut(userId: String?)

    fun onStatisticsUpdated(report: QNStatisticsReport?)

    fun onAudioRouteChanged(device: QNAudioDevice?)

    fun onCreateMergeJobSuccess(mergeJobId: String?)

    fun onError(code: Int, message: String?)

    fun onMessageReceived(message: QNCustomMessage?)
}
