// Stand-in for the update library's ezy.boost.update.UpdateManager: checks the update url, asks
// the user, downloads the new apk into the cache and hands it to the package installer.
package ezy.boost.update

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException

class UpdateManager private constructor(private val context: Context) {

    companion object {
        private val client = OkHttpClient()

        @JvmStatic
        fun create(context: Context): UpdateManager = UpdateManager(context)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var url = ""
    private var wifiOnly = true
    private var parser: IUpdateParser? = null
    private var manual = false

    fun setUrl(url: String): UpdateManager {
        this.url = url
        return this
    }

    fun setWifiOnly(wifiOnly: Boolean): UpdateManager {
        this.wifiOnly = wifiOnly
        return this
    }

    fun setParser(parser: IUpdateParser): UpdateManager {
        this.parser = parser
        return this
    }

    fun setManual(manual: Boolean): UpdateManager {
        this.manual = manual
        return this
    }

    /**
     * Fetches the url off the main thread and parses the answer there; the dialog or the toast
     * follows on the main thread. An automatic check with wifiOnly is skipped off Wi-Fi.
     */
    fun check() {
        if (wifiOnly && !manual && !onWifi()) return
        val target = serverUrl(url) ?: return failed()
        fetch(target, { parser?.parse(it.string()) }) { info -> if (info == null) failed() else found(info) }
    }

    /**
     * Fetches target off the main thread; done gets, on the main thread, what read made of the
     * answer, or null when the fetch or read failed.
     */
    private fun <T> fetch(target: HttpUrl, read: (ResponseBody) -> T, done: (T?) -> Unit) {
        client.newCall(Request.Builder().url(target).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { done(null) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    response.use {
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code()}")
                        read(it.body()!!)
                    }
                } catch (e: Exception) {
                    null
                }
                handler.post { done(result) }
            }
        })
    }

    private fun failed() {
        if (manual) Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show()
    }

    private fun found(info: UpdateInfo) {
        if (!info.hasUpdate) {
            if (manual) Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
            return
        }
        val builder = AlertDialog.Builder(context)
            .setTitle("发现新版本 ${info.versionName ?: ""}")
            .setMessage(info.updateContent ?: "")
            .setCancelable(!info.isForce)
            .setPositiveButton("立即更新") { _, _ -> download(info) }
        // A forced update cannot be declined.
        if (!info.isForce) builder.setNegativeButton("以后再说", null)
        builder.show()
    }

    private fun download(info: UpdateInfo) {
        val target = serverUrl(info.url) ?: return downloadFailed()
        val file = File(context.cacheDir, "update-${info.versionName ?: "new"}.apk")
        fetch(target, { body -> body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } } }) {
            if (it != null) install(file) else downloadFailed()
        }
    }

    private fun downloadFailed() {
        Toast.makeText(context, "下载更新失败", Toast.LENGTH_SHORT).show()
    }

    private fun install(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * The url through the app's server setting: the system properties brivaria.scheme,
     * brivaria.host and brivaria.port, when set, replace its scheme, host and port.
     */
    private fun serverUrl(url: String?): HttpUrl? {
        val builder = HttpUrl.parse(url ?: "")?.newBuilder() ?: return null
        System.getProperty("brivaria.scheme")?.let { builder.scheme(it) }
        System.getProperty("brivaria.host")?.let { builder.host(it) }
        System.getProperty("brivaria.port")?.let { builder.port(it.toInt()) }
        return builder.build()
    }

    @Suppress("DEPRECATION")
    private fun onWifi(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
    }
}
