/*
 * Shows an incoming door call over the lock screen, with the visitor picture and the summary text
 * passed to start, and rings after a short delay. Answering creates the RTC engine, joins the room
 * with the token from the BodyConnected extra and reports the answer through
 * DoorService.connected. On a zero result code, the answer button becomes a door-open button that
 * calls open. Hanging up calls handoff and closes the screen, and a remote user leaving or
 * unpublishing, or an engine error, also closes it. The isCalling flag and the handler tie the
 * delayed ringtone to answer, pause and destroy, and onDestroy stops the service, the engine and
 * any sound.
 */
package com.brivaria.client.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.brivaria.client.AppContext
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.BodyConnected
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.service.CallService
import com.brivaria.client.utils.DialogUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.qiniu.droid.rtc.QNCustomMessage
import com.qiniu.droid.rtc.QNRTCEngine
import com.qiniu.droid.rtc.QNRTCEngineEventListener
import com.qiniu.droid.rtc.QNRTCSetting
import com.qiniu.droid.rtc.QNRoomState
import com.qiniu.droid.rtc.QNStatisticsReport
import com.qiniu.droid.rtc.QNSurfaceView
import com.qiniu.droid.rtc.QNTrackInfo
import com.qiniu.droid.rtc.QNTrackKind
import com.qiniu.droid.rtc.model.QNAudioDevice

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CallActivity : BaseActivity() {

    /**
     * Read from the "data" extra in onCreate. Answer, hang-up and open assert it with !!, so a
     * missing extra throws when those buttons are pressed, while onResume treats null as an
     * expired call.
     */
    var bodyConnected: BodyConnected? = null

    /**
     * Set only when initVideo runs on answer, so before answering the safe calls in onSubscribed
     * and onDestroy do nothing.
     */
    var engine: QNRTCEngine? = null

    /**
     * Shown in tvAddr; falls back to an empty string when the extra is absent.
     */
    var summary: String = ""

    var handler: Handler? = null

    var ringtone: Ringtone? = null

    var mediaPlayer: MediaPlayer? = null

    var userId: String? = null

    var progressDialog: ProgressDialog? = null

    /**
     * Set true in onCreate just before the 2000 ms delayed task is posted; that task plays the
     * ringtone only if the flag is still true. Answering clears it unconditionally, while hang-up,
     * pause and destroy clear it only inside their ringtone-is-playing checks.
     */
    var isCalling: Boolean = false

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as a service, start
         * this screen.
         */
        fun start(context: Context, bodyConnected: BodyConnected, summary: String?) {
            val intent = Intent(context, CallActivity::class.java).apply {
                putExtra("data", bodyConnected)
                putExtra("summary", summary)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bodyConnected = intent.getParcelableExtra<BodyConnected>("data")
        summary = intent.getStringExtra("summary") ?: ""
        // Together these flags show the window over the keyguard, dismiss the keyguard, wake the
        // screen and keep it on while the call is shown.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_call)
        handler = Handler()
        initView()
        isCalling = true
        // Rings 2 s after creation unless answering has cleared isCalling in the meantime; any
        // exception from the ringtone lookup or play is logged instead of crashing.
        handler?.postDelayed({
            try {
                if (isCalling) {
                    ringtone = playDefaultRingtone(application, RingtoneManager.TYPE_RINGTONE)
                }
            } catch (e: java.lang.Exception) {
                XLog.w("", e)
            }
        }, 2000)

        val tvAddr = findViewById<TextView>(R.id.tvAddr)
        tvAddr.text = summary
        // A missing picture becomes an empty URL, and the logo resource is passed as the third
        // argument.
        val imageUrl = bodyConnected?.pic ?: ""
        val ivSnapping = findViewById<ImageView>(R.id.ivSnapping)
        RetrofitHelper.bitmap(imageUrl, ivSnapping, R.mipmap.logo_512x512)

        //清除通知
        (application as AppContext).push.clearNotifications()
    }

    /**
     * Must run before joinRoom, because the answer handler joins through the nullable engine field
     * and would silently skip the join if it were still null. Auto-subscribe makes remote tracks
     * arrive through onSubscribed without explicit subscribe calls.
     */
    fun initVideo() {
        val qnrtcEngine = QNRTCEngine.createEngine(this, QNRTCSetting())
        qnrtcEngine.setAutoSubscribe(true)
        qnrtcEngine.setEventListener(object : QNRTCEngineEventListener {
            override fun onKickedOut(userId: String?) {
            }

            override fun onLocalPublished(trackInfoList: MutableList<QNTrackInfo>?) {
            }

            override fun onCreateMergeJobSuccess(mergeJobId: String?) {
            }

            override fun onMessageReceived(message: QNCustomMessage?) {
            }

            // Any engine error code is handled as the end of the call.
            override fun onError(code: Int, message: String?) {
                ToastUtils.showShort("已挂断")
                finish()
            }

            override fun onAudioRouteChanged(device: QNAudioDevice?) {
            }

            override fun onRoomStateChanged(state: QNRoomState?) {
                // Local audio is published only once the room reaches CONNECTED; every other state
                // is ignored.
                if (state == QNRoomState.CONNECTED) {
                    qnrtcEngine.publishAudio()
                }
            }

            override fun onRemotePublished(userId: String?, trackInfoList: MutableList<QNTrackInfo>?) {
            }

            // Any unpublish by the remote side, even of a single track, closes the screen.
            override fun onRemoteUnpublished(userId: String?, trackInfoList: MutableList<QNTrackInfo>?) {
                ToastUtils.showShort("已挂断")
                finish()
            }

            override fun onRemoteUserJoined(userId: String?, userData: String?) {
            }

            override fun onRemoteUserLeft(userId: String?) {
                ToastUtils.showShort("已挂断")
                finish()
            }

            override fun onRemoteUserMuted(userId: String?, trackInfoList: MutableList<QNTrackInfo>?) {
            }

            override fun onSubscribed(userId: String?, trackInfoList: MutableList<QNTrackInfo>?) {
                // A null list is treated as empty, and only VIDEO tracks are bound to
                // remote_surface_view. This uses the engine field, which initVideo assigns before
                // the room is joined.
                for (trackInfo in trackInfoList ?: arrayListOf<QNTrackInfo>()) {
                    if (trackInfo.trackKind == QNTrackKind.VIDEO) {
                        engine?.setRenderWindow(trackInfo, findViewById<QNSurfaceView>(R.id.remote_surface_view)!!)
                    }
                }
            }

            override fun onStatisticsUpdated(report: QNStatisticsReport?) {
            }

        })
        this.engine = qnrtcEngine
    }

    private fun initView() {
        val ivSnapping = findViewById<ImageView>(R.id.ivSnapping)
        // This runs from onCreate before the real picture is loaded into the same view, so this
        // empty-URL load comes first.
        RetrofitHelper.bitmap("", ivSnapping)

        val ivAnswer = findViewById<ImageView>(R.id.ivAnswer)
        ivAnswer.setOnClickListener {
            // Kept in the field because both network callbacks below dismiss it with !!.
            progressDialog = DialogUtils.showProgressDialog(this, "请稍候正在和服务器通讯...")
            // Also keeps the delayed ringtone from starting once the call is answered.
            isCalling = false
            if (ringtone?.isPlaying == true) {
                ringtone?.stop()
            }


            // The room is joined before the server is told about the answer; the two steps do not
            // wait for each other.
            initVideo()
            engine?.joinRoom(bodyConnected?.clientQiniuToken)


            val doorService = RetrofitHelper.service(DoorService::class.java)
            doorService.connected(bodyConnected!!).enqueue(object : Callback<ApiGeneral> {
                override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                    progressDialog!!.dismiss()
                    ToastUtils.showShort("发生错误")
                }

                override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                    progressDialog!!.dismiss()
                    val code = response?.body()?.code
                    // A null response, a null body, a null code or any nonzero code all close the
                    // screen. For example, code 1 finishes the activity, while code 0 continues.
                    if (code == null || code != 0) {
                        ToastUtils.showShort("对方已挂断")
                        finish()
                        return
                    }

                    // The ongoing-call notification shows until this screen is destroyed.
                    startService(Intent(this@CallActivity, CallService::class.java))
                    // On success the snapshot is hidden and the answer button is reused. Its image
                    // is swapped and its listener is replaced, so later taps open the door instead
                    // of answering again.
                    findViewById<ImageView>(R.id.ivSnapping).visibility = View.GONE
                    findViewById<ImageView>(R.id.ivAnswer).setImageResource(R.mipmap.ic_kaimen_168x168)
                    findViewById<ImageView>(R.id.ivAnswer).setOnClickListener {
                        open()
                    }
                }
            })
        }

        val ivHangUp = findViewById<ImageView>(R.id.ivHangUp)
        ivHangUp.setOnClickListener {
            // The screen closes after handoff whether the request fails or returns, and the
            // response is not checked.
            progressDialog = DialogUtils.showProgressDialog(this, "正在挂断...")
            if (ringtone?.isPlaying == true) {
                isCalling = false
                ringtone?.stop()
            }
            val doorService = RetrofitHelper.service(DoorService::class.java)
            doorService.handoff(bodyConnected!!).enqueue(object : Callback<ApiGeneral> {
                override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                    progressDialog!!.dismiss()
                    finish()
                }

                override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                    progressDialog!!.dismiss()
                    finish()
                }
            })
        }
    }

    /**
     * Uses its own local dialog, not the progressDialog field, so it does not disturb the answer
     * or hang-up dialogs.
     */
    fun open() {
        val pd = DialogUtils.showProgressDialog(this, "正在开门请稍候")
        val doorService = RetrofitHelper.service(DoorService::class.java)
        doorService.open(bodyConnected!!).enqueue(object : Callback<ApiGeneral> {
            override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                pd.dismiss()
                ToastUtils.showShort("开门失败")
            }

            override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                pd.dismiss()
                try {
                    // A response that isSuccess rejects gives no toast at all. An exception from
                    // the check, including a null response hitting !!, is logged and shown as a
                    // generic error.
                    if (RetrofitHelper.isSuccess(response!!)) {
                        ToastUtils.showShort("开门成功")
                    }
                } catch (e: java.lang.Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first. expireTime is compared with epoch
        // milliseconds, and a missing bodyConnected counts as 0, so the call is treated as expired
        // and closed.
        if ((bodyConnected?.expireTime ?: 0) < System.currentTimeMillis()) {
            ToastUtils.showShort("当前通话已失效")
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen silences an active ringtone; the call itself and the engine stay up.
        if (ringtone?.isPlaying == true) {
            isCalling = false
            ringtone?.stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the ongoing-call service that a successful connected response started.
        stopService(Intent(this, CallService::class.java))
        // A ringtone still waiting for its delay must not start after the screen is gone.
        handler?.removeCallbacksAndMessages(null)
        // Destroying the engine also stops the remote rendering set up in onSubscribed.
        engine?.destroy()
        if (ringtone?.isPlaying == true) {
            isCalling = false
            ringtone?.stop()
        }
        // The player is stopped and released only when it is playing.
        val mPlayer = mediaPlayer
        if (mPlayer != null && mPlayer.isPlaying) {
            mPlayer.stop()
            mPlayer.release()
        }
    }


    /**
     * 获取默认铃声的Uri
     *
     * @param type RingtoneManager.TYPE_RINGTONE或RingtoneManager.TYPE_NOTIFICATION
     */
    fun getDefaultRingtoneUri(ctx: Context, type: Int): Uri {
        // Returns the URI of the user's current default sound for the given type, as stored in
        // system settings.
        return RingtoneManager.getActualDefaultRingtoneUri(ctx, type)
    }

    /**
     * 获取默认铃声的Ringtone对象
     *
     * @param type RingtoneManager.TYPE_RINGTONE或RingtoneManager.TYPE_NOTIFICATION
     */
    fun getDefaultRingtone(ctx: Context, type: Int): Ringtone {
        val defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(ctx, type)
        return RingtoneManager.getRingtone(ctx, defaultRingtoneUri)
    }

    /**
     * 播放默认铃声并返回其Ringtone对象
     *
     * @param type RingtoneManager.TYPE_RINGTONE或RingtoneManager.TYPE_NOTIFICATION
     */
    @Throws(Exception::class)
    fun playDefaultRingtone(ctx: Context, type: Int): Ringtone {
        // Playback starts at once, and the Ringtone is returned so the caller can keep it and stop
        // it later; onCreate stores it in the ringtone field.
        val defaultRingtoneUri = getDefaultRingtoneUri(ctx, type)
        val ringtone = RingtoneManager.getRingtone(ctx, defaultRingtoneUri)
        ringtone.play()
        return ringtone
    }

    /**
     * The !! throws if MediaPlayer.create cannot prepare the default sound. The returned player
     * loops until its owner stops and releases it.
     */
    fun playRingTone(ctx: Context, type: Int): MediaPlayer {
        //第二个参数为默认铃声的Uri
        val player = MediaPlayer.create(ctx, getDefaultRingtoneUri(ctx, type))!!

        //设置播放重复
        player.isLooping = true
        player.start()
        return player
    }

}
