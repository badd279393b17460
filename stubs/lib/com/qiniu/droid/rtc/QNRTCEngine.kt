// Stand-in for Qiniu RTC's com.qiniu.droid.rtc.QNRTCEngine: the call engine. It keeps the room
// state, the published audio and the rendered tracks, and reports room changes to its listener on
// the main thread.
package com.qiniu.droid.rtc

import android.content.Context
import android.os.Handler
import android.os.Looper

class QNRTCEngine private constructor(val context: Context, val setting: QNRTCSetting) {

    companion object {
        @JvmStatic
        fun createEngine(context: Context, setting: QNRTCSetting): QNRTCEngine = QNRTCEngine(context, setting)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var autoSubscribe = false
    private var listener: QNRTCEngineEventListener? = null

    var roomToken: String? = null
        private set
    var roomState = QNRoomState.IDLE
        private set
    var isAudioPublished = false
        private set
    /** The view each rendered track is shown in. */
    val renderWindows = LinkedHashMap<QNTrackInfo, QNSurfaceView>()
    var isDestroyed = false
        private set

    fun setAutoSubscribe(autoSubscribe: Boolean) {
        this.autoSubscribe = autoSubscribe
    }

    fun setEventListener(listener: QNRTCEngineEventListener) {
        this.listener = listener
    }

    /** Enters the room: the state moves to CONNECTING, then CONNECTED. */
    fun joinRoom(roomToken: String?) {
        this.roomToken = roomToken
        changeState(QNRoomState.CONNECTING)
        changeState(QNRoomState.CONNECTED)
    }

    fun publishAudio() {
        isAudioPublished = true
    }

    fun setRenderWindow(trackInfo: QNTrackInfo, surfaceView: QNSurfaceView) {
        renderWindows[trackInfo] = surfaceView
    }

    /** Leaves the room; no events are reported after this. */
    fun destroy() {
        isDestroyed = true
        listener = null
    }

    private fun changeState(state: QNRoomState) {
        handler.post {
            if (!isDestroyed) {
                roomState = state
                listener?.onRoomStateChanged(state)
            }
        }
    }
}
