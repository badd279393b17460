/*
 * Opens StartActivity with the permissions it asks for granted and advances the looper clock one
 * second. It checks that the splash hands over to LoginActivity without a login, and to
 * MainActivity after loginAsOwner.
 */
package com.brivaria.client

import android.Manifest
import android.os.Looper
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.StartActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StartTest : AppTest() {

    /** The splash with every permission it asks for granted, one second on. */
    private fun splash() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.buildActivity(StartActivity::class.java).setup()
        // idleFor moves Robolectric's clock, so delayed work due within the second runs before
        // next() looks for the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun splashGoesToLoginWithoutAToken() {
        splash()
        next<LoginActivity>()
    }

    @Test
    fun splashGoesToMainWithAToken() {
        loginAsOwner()
        splash()
        next<MainActivity>()
    }
}
