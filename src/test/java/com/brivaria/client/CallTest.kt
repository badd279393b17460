/*
 * Robolectric tests of an incoming door-station call. ring() logs the owner in through the login
 * screen and has the test server ring room 101. Each test then takes the CallActivity that was
 * started and drives it with taps: answer, open the door, hang up. Other tests reach the same
 * screen through the push popup, through an expired call or through a call the visitor has already
 * ended, and check when the ringtone starts. Started activities are only read after login, ring
 * and settle have run in that order.
 */
package com.brivaria.client

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.brivaria.client.activity.CallActivity
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.PushActivity
import com.brivaria.client.retrofit.entity.BodyConnected
import com.brivaria.client.service.CallService
import com.qiniu.droid.rtc.QNRoomState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.server.DoorCall
import java.io.File
import java.time.Duration

class CallTest : AppTest() {

    /**
     * The address line tvAddr must show for room 101. The ring path and the push path must both
     * produce exactly this text.
     */
    private val summary = "翠湖花园 1幢1单元101室 1幢单元门"

    /** The owner logs in (the login gives the push channel the token as alias) and a visitor rings 101. */
    private fun ring(snapshot: File? = null): DoorCall {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.etUserName, "13800000000")
        login.type(R.id.etPassword, "123456")
        login.tap(R.id.btnLogin)
        // The returned DoorCall is the server-side record of the call; the tests compare its
        // state, tokens, guid and pic with what the screen holds.
        val call = server.ring("101", snapshot)
        // Lets the push and the activity start that the ring causes arrive before the caller reads
        // them.
        settle()
        return call
    }

    /**
     * Reads a view's text as a plain String so it can be passed to assertEquals.
     */
    private fun CallActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun doorStationCallIsAnsweredOpensAndHangsUp() {
        // A three-byte file is enough: the test only checks that the call's pic reaches
        // bodyConnected, not what the image holds.
        val call = ring(File(app.cacheDir, "door.png").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        val screen = next<CallActivity>()
        assertEquals(summary, screen.text(R.id.tvAddr))
        assertEquals(call.pic, screen.bodyConnected!!.pic)

        // The first tap on ivAnswer answers. The engine must reach CONNECTED with the call's
        // client token, CallService must start, the server state must become "connected", and the
        // snapshot indicator must be hidden.
        screen.tap(R.id.ivAnswer)
        assertEquals(QNRoomState.CONNECTED, screen.engine!!.roomState)
        assertEquals(call.clientQiniuToken, screen.engine!!.roomToken)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("connected", call.state)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ivSnapping).visibility)

        // The same button tapped again while connected opens the door, so the server ends with
        // exactly one log for the device with the video open type.
        screen.tap(R.id.ivAnswer)
        assertEquals("开门成功", toast())
        assertEquals("dev-1001 视频开门", server.logs.single().let { "${it.deviceUuid} ${it.openType}" })

        // Hang-up moves the server's call to "ended" and finishes the screen.
        screen.tap(R.id.ivHangUp)
        assertEquals("ended", call.state)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun pushPopupOpensTheCall() {
        val call = ring()
        // The push channel keeps each notification it showed. Its extras are copied into a Bundle
        // as strings, the form PushActivity is started with.
        val shown = (app as AppContext).push.notifications.single()
        // Clears the queue, so that the CallActivity read next is the one PushActivity starts, not
        // the one the ring started.
        shadowOf(app).clearNextStartedActivities()
        val extras = Bundle().apply { shown.extras.forEach { (k, v) -> putString(k, v) } }
        val popup = Robolectric.buildActivity(PushActivity::class.java, Intent(app, PushActivity::class.java)
                .putExtra("title", shown.title).putExtra("summary", shown.summary).putExtra("extras", extras)).setup().get()
        // PushActivity only forwards: it finishes during setup and leaves the call to
        // CallActivity.
        assertTrue(popup.isFinishing)
        val screen = next<CallActivity>()
        assertEquals(summary, screen.text(R.id.tvAddr))
        assertEquals(call.guid, screen.bodyConnected!!.guid)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun endedCallsCloseTheScreen() {
        // An expireTime one second in the past makes the call already expired, so the screen
        // finishes at once with the expired toast.
        CallActivity.start(app, BodyConnected(guid = "old", expireTime = System.currentTimeMillis() - 1000), summary)
        assertTrue(next<CallActivity>().isFinishing)
        assertEquals("当前通话已失效", toast())

        // The visitor hangs up before the owner answers.
        val call = ring()
        val screen = next<CallActivity>()
        // Ending the call on the server before the tap plays the visitor hanging up. Answering
        // then reports it and closes the screen.
        call.state = "ended"
        screen.tap(R.id.ivAnswer)
        assertEquals("对方已挂断", toast())
        assertTrue(screen.isFinishing)
    }

    /** The ringtone starts two seconds in, unless the call was answered or its screen closed by then. */
    @Test
    fun theRingtoneWaitsTwoSecondsAndNotForAnAnsweredOrClosedCall() {
        // The phone's ringtone, a sound the media player can play.
        val sound = Uri.parse("content://media/internal/audio/media/1")
        // Points the ringtone setting at a content URI and gives ShadowMediaPlayer a 1000 ms
        // duration and no preparation delay for it, so the player can prepare that sound.
        Settings.System.putString(app.contentResolver, Settings.System.RINGTONE, sound.toString())
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(1000, 0))
        ring()
        // A push may carry no summary.
        val intent = shadowOf(app).nextStartedActivity.putExtra("summary", null as String?)
        // Each call builds a fresh CallActivity from a copy of the intent, so the three cases
        // share no screen state.
        fun screen() = Robolectric.buildActivity(CallActivity::class.java, Intent(intent)).setup()
        // Moves the main looper's clock forward two seconds, running tasks posted with a delay up
        // to then.
        fun twoSecondsLater() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val ringing = screen().get()
        // A missing summary shows as empty text.
        assertEquals("", ringing.text(R.id.tvAddr))
        twoSecondsLater()
        assertNotNull(ringing.ringtone)

        val closed = screen()
        // The screen is closed before the two seconds pass, and the ringtone must then never
        // start.
        closed.pause().stop().destroy()
        twoSecondsLater()
        assertNull(closed.get().ringtone)

        // Answered at once, and the connection to the server fails.
        val answered = screen().get()
        // The answer fails while the server is down: the error toast shows, the progress dialog is
        // dismissed, and the ringtone still does not start later.
        serverDown { answered.findViewById<View>(R.id.ivAnswer).performClick() }
        assertEquals("发生错误", toast())
        assertFalse(answered.progressDialog!!.isShowing)
        twoSecondsLater()
        assertNull(answered.ringtone)
    }
}
