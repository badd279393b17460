package com.brivaria.client

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brivaria.client.Helper.BuildingHelper
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.service.UserService
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import io.realm.Realm
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.phone.answerOnTheMainLooper
import stubs.server.CommunityServer
import java.net.InetSocketAddress

/**
 * Runs the app as it joins itself: AppContext from the manifest, the real screens, and the
 * community server stand-in on loopback, which the brivaria.* setting points RetrofitHelper at.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        lateinit var server: CommunityServer

        /** Before AppContext exists, as RetrofitHelper reads the setting once. */
        @JvmStatic
        @BeforeClass
        fun setting() {
            answerOnTheMainLooper()
            if (System.getProperty("brivaria.port") == null) {
                val probe = CommunityServer.start()
                System.setProperty("brivaria.port", probe.port.toString())
                probe.stop()
                System.setProperty("brivaria.scheme", "http")
                System.setProperty("brivaria.host", "127.0.0.1")
            }
        }
    }

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // A new process on a phone starts without a chosen building.
        BuildingHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        server = CommunityServer.start(System.getProperty("brivaria.port")!!.toInt())
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Runs [block] while nothing listens on the server's port, or, with [status], while every
     * request there is answered with that HTTP status and no body; then a new server, freshly
     * seeded but keeping the logins, comes up on the port.
     */
    fun serverDown(status: Int? = null, block: () -> Unit) {
        val stopped = server.apply { stop() }
        val port = System.getProperty("brivaria.port")!!.toInt()
        val broken = status?.let {
            HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { ex -> ex.sendResponseHeaders(status, -1); ex.close() }
                start()
            }
        }
        try {
            block()
            settle()
        } finally {
            broken?.stop(0)
            server = CommunityServer.start(port).apply { tokens += stopped.tokens }
        }
    }

    /** Lets the main looper run until the app's requests have answered and [done] holds. */
    fun settle(done: () -> Boolean = { true }) {
        val calls = RetrofitHelper.client(app).dispatcher()
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0 && done()) {
                shadowOf(Looper.getMainLooper()).idle()
                // A reply may have started the next request.
                if (calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0) return
            }
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("the app did not settle")
    }

    /** The activity the app started last, created and shown as the system would. */
    inline fun <reified T : Activity> next(): T {
        val intent = shadowOf(app).nextStartedActivity
        check(intent?.component?.className == T::class.java.name) { "started ${intent?.component}, not ${T::class.java.name}" }
        return Robolectric.buildActivity(T::class.java, intent).setup().get().also { settle() }
    }

    /** The text of the latest toast: utilcode's ToastUtils shows it in its own view. */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
            ?: ShadowToast.getTextOfLatestToast()

    /** The owner's token kept as LoginActivity keeps it, for tests that start behind the login. */
    fun loginAsOwner(): String {
        val body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"),
                Gson().toJson(mapOf("mobile" to "13800000000", "password" to "123456")))
        val token = RetrofitHelper.service(UserService::class.java).login(body).execute().body()!!.token!!
        Realm.getDefaultInstance().executeTransaction {
            val conifg = it.where(RConifg::class.java).findFirst() ?: it.createObject(RConifg::class.java)
            conifg.token = token
            conifg.userName = "13800000000"
        }
        return token
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        settle()
    }
}
