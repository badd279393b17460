package com.brivaria.client

import android.Manifest
import android.os.Looper
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StartTest : AppTest() {

    @Test
    fun splashGoesToLoginWithoutTokenAndLogsTheOwnerIn() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.buildActivity(StartActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val login = next<LoginActivity>()
        login.type(R.id.etUserName, "13800000000")
        login.type(R.id.etPassword, "123456")
        login.tap(R.id.btnLogin)
        next<MainActivity>()
        assertEquals(1, server.tokens.size)
    }
}
