/*
 * Sets up each app process at startup. In the main process it configures logging, the local
 * database, networking, the RTC environment, the album loader and crash reporting; every process
 * then starts cloud push. Once push registration succeeds in the main process, the stored config's
 * token is bound as the account and replaces any alias. A message listener turns incoming
 * door-request notifications into a call screen, built either from a key/value map or from a JSON
 * string. On Android O and later it also creates the high-importance notification channel for
 * calls.
 */
package com.brivaria.client

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Environment
import com.a1024zx.alipush.MessageInterface
import com.a1024zx.alipush.PushUtil
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.brivaria.client.activity.CallActivity
import com.brivaria.client.activity.PushActivity
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.BodyConnected
import com.brivaria.client.view.MediaLoader
import com.blankj.utilcode.util.Utils
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogItem
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.interceptor.Interceptor
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.google.gson.Gson
import com.qiniu.droid.rtc.QNRTCEnv
import com.tencent.bugly.crashreport.CrashReport
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumConfig
import io.realm.Realm
import io.realm.RealmConfiguration

/**
 * As an Application subclass, onCreate runs once in each process where it is created.
 */
class AppContext : Application() {

    /**
     * Optional observer that the wrapper in initLog hands each log item to. Its return value is
     * ignored and any exception it throws is swallowed, so it cannot drop or replace a log item.
     */
    var interceptor: Interceptor? = null
    override fun onCreate() {
        super.onCreate()

        // Other processes of the same app have a name different from the package name, so they
        // skip the setup below. A null name, when no process list is available, also counts as not
        // the main process.
        val pid = android.os.Process.myPid()
        var processAppName = getProcessName(pid)
        if (this.packageName == processAppName) {
            initLog()
            Utils.init(this)
            Realm.init(this)
            // With deleteRealmIfMigrationNeeded, a schema change wipes the stored data instead of
            // migrating it, including the RConifg row that the push callback reads.
            Realm.setDefaultConfiguration(
                RealmConfiguration.Builder()
                    .deleteRealmIfMigrationNeeded()
                    .build()
            )

            RetrofitHelper.init(applicationContext)
            QNRTCEnv.init(applicationContext)
            // Logs the intent: URI form of an Intent for PushActivity.
            XLog.d("MiPushRegister ${Intent(this, PushActivity::class.java).toUri(Intent.URI_INTENT_SCHEME)}")
            Album.initialize(
                AlbumConfig.newBuilder(this)
                    .setAlbumLoader(MediaLoader())
                    .build()
            )

            CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
        }
        // Called outside the main-process check, so push starts in every process; the success
        // callback repeats that check itself.
        initAliPush()
}

    /**
     * Scans the running-process list for the pid. Returns null if the list is unavailable or has
     * no entry for it.
     */
    fun getProcessName(pid: Int): String? {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (processInfo in manager.runningAppProcesses ?: return null) {
            if (processInfo.pid == pid) return processInfo.processName
        }
        return null
    }

    /**
     * Assigned from initCloudChannel's return value; the callbacks below read it for device IDs,
     * binding and aliases.
     */
    lateinit var push: CloudPushService
    private fun initAliPush() {
        push = PushUtil.initCloudChannel(this, "YOUR_ALIPUSH_APP_KEY", "YOUR_ALIPUSH_APP_SECRET",
            object : PushUtil.PushOption {
                override fun setPushOption(service: CloudPushService?) {
                }
            }, object : CommonCallback {
                // Order on success: bind the stored token as the account, then clear aliases, and
                // in that callback add the token back as an alias.
                override fun onSuccess(response: String?) {
                    // The log and the database are set up in the main process alone.
                    if (packageName != getProcessName(android.os.Process.myPid())) return
                    XLog.d("阿里云推送初始化 $response ${push.deviceId} ${push.getUTDeviceId()}")
                    Realm.getDefaultInstance().apply {
                        // copyFromRealm detaches the row, so its fields stay readable after
                        // close() on the next line.
                        val config = where(RConifg::class.java).findFirst()?.let { copyFromRealm(it) }
                        close()
                        // 已保存配置但没有 token 时不再继续处理别名
                        if (config != null && config.token.isNullOrEmpty()) {
                            // apply is inline, so this return leaves onSuccess itself and the
                            // removeAlias call below is skipped as well.
                            return
                        }

                        // Also reached when config is null; then nothing is bound, but removeAlias
                        // still runs.
                        config?.token?.let {
                            push.bindAccount(it, object : CommonCallback {
                                override fun onSuccess(response: String?) {
                                    XLog.d("阿里云推送 绑定账号 成功 $response")
                                }

                                override fun onFailed(errorCode: String?, errorMessage: String?) {
                                    XLog.d("阿里云推送 绑定账号 失败 $errorCode $errorMessage")
                                }
                            })
                        }
                    }

                    // Called with a null alias. Adding the token happens only in its success
                    // callback, so it never starts before this call has finished.
                    push.removeAlias(null, object : CommonCallback {
                        override fun onSuccess(response: String?) {
                            XLog.d("阿里云推送，清空别名成功")

                            // The config is read again rather than reused, so a token stored
                            // between the two callbacks is picked up. If there is no config row or
                            // no token, the callback returns and no alias is added.
                            Realm.getDefaultInstance().apply {
                                val config = where(RConifg::class.java).findFirst()?.let { copyFromRealm(it) }
                                close()
                                if (config?.token.isNullOrEmpty()) {
                                    return
                                }
                                config?.token?.let {

                                    push.addAlias(it, object : CommonCallback {
                                        override fun onSuccess(response: String?) {
                                            XLog.d("阿里云推送，添加别名成功>>>$response>>>${config!!.token}")
                                        }

                                        override fun onFailed(errorCode: String?, errorMessage: String?) {
                                            XLog.d("阿里云推送，添加失败>>>$errorCode,$errorMessage")
                                        }
                                    })
                                }
                            }
                        }

                        override fun onFailed(errorCode: String?, errorMessage: String?) {
                            XLog.w("阿里云推送，清空别名失败>>$errorCode,$errorMessage")
                        }
                    })
                }


                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    XLog.d("阿里云推送初始化失败,errorcode:$errorCode,errorMessage:$errorMessage")
                }
            })



        // Only the three door-request handlers act on events; the other handlers only log.
        PushUtil.setMessageInterface(object : MessageInterface {
            override fun onNotificationReceivedInApp(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?, openType: Int, openActivity: String?, openUrl: String?) {
                XLog.d("context = [$context], title = [$title], summary = [$summary], extraMap = [$extraMap], openType = [$openType], openActivity = [$openActivity], openUrl = [$openUrl]")
            }

            override fun onNotificationRemoved(context: Context?, messageId: String?) {
                XLog.d("context = [$context], messageId = [$messageId]")
            }

            override fun onNotification(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?) {
                XLog.d("context = [$context], title = [$title], summary = [$summary], extraMap = [$extraMap]")
                try {
                    if (title == "请求开门") {
                        // If the map is null, extraMap!! throws, and a non-numeric expireTime
                        // throws in toLong; the catch below handles both, so no call screen opens.
                        // Missing keys become empty strings, and a missing expireTime becomes 0.
                        val guid = extraMap!!.get("guid") ?: ""
                        val mac = extraMap.get("mac") ?: ""
                        val roomNumber = extraMap.get("roomNumber") ?: ""
                        val pic = extraMap.get("pic") ?: ""
                        val expireTime = extraMap.get("expireTime")?.toLong()
                            ?: 0L
                        val clientQiniuToken = extraMap.get("clientQiniuToken") ?: ""
                        val connected = BodyConnected(guid, mac, roomNumber, pic, expireTime, clientQiniuToken)
                        CallActivity.start(this@AppContext, connected, summary)
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                }

            }

            override fun onNotificationOpened(context: Context?, title: String?, summary: String?, extraMap: String?) {
                XLog.d("context = [$context], title = [$title], summary = [$summary], extraMap = [$extraMap]")
                try {
                    if (title == "请求开门") {
                        // Here the extras arrive as one JSON string, which Gson maps onto
                        // BodyConnected's field names. Malformed JSON throws and is caught below.
                        val connected = Gson().fromJson(extraMap, BodyConnected::class.java)
                        CallActivity.start(this@AppContext, connected, summary)
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                }
            }

            override fun onMessage(context: Context?, cPushMessage: CPushMessage?) {
                XLog.d("context = [$context], cPushMessage = [$cPushMessage]")
            }

            // Handled the same way as onNotificationOpened, for a notification that is tapped when
            // it has no configured action.
            override fun onNotificationClickedWithNoAction(context: Context?, title: String?, summary: String?, extraMap: String?) {
                XLog.d("context = [$context], title = [$title], summary = [$summary], extraMap = [$extraMap]")
                try {
                    if (title == "请求开门") {
                        val connected = Gson().fromJson(extraMap, BodyConnected::class.java)
                        CallActivity.start(this@AppContext, connected, summary)
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                }
            }
        })

        // Vendor channels are registered after the main push channel, and in every process.
        MiPushRegister.register(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY") // 初始化小米辅助推送
        HuaWeiRegister.register(this) // 接入华为辅助推送

        // Notification channels exist only from API 26; on older versions nothing is created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道的id
            val id = "call"
            // 用户可以看到的通知渠道的名字.
            val name = "call"
            // 用户可以看到的通知渠道的描述
            val description = "呼叫通知"
            // High importance lets notifications on this channel appear as heads-up alerts.
            val importance: Int = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(id, name, importance)
            // 配置通知渠道的属性
            mChannel.description = description
            // 设置通知出现时的闪灯（如果 android 设备支持的话）
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            // 设置通知出现时的震动（如果 android 设备支持的话）
            mChannel.enableVibration(true)
            // Durations are in milliseconds and start with a pause: wait 100, vibrate 200, pause
            // 300, and so on across nine entries.
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            // 最后在notificationmanager中创建该通知渠道
            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // If a channel with this id already exists, the call does not override the user's
            // settings for it, so running this on every start is harmless.
            mNotificationManager.createNotificationChannel(mChannel)
        }


    }

    /**
     * Must run before any XLog call. It uses one stack-trace line per log (st(1)), a pass-through
     * interceptor, and prints to both a file and logcat.
     */
    private fun initLog() {
        val config = LogConfiguration.Builder()
            .logLevel(LogLevel.NONE)
            .st(1)
            .addInterceptor(object : Interceptor {
                override fun intercept(log: LogItem?): LogItem? {
                    try {
                        interceptor?.intercept(log)
                    } catch (e: Exception) {
                        // 外部拦截器出错时仍照常输出日志
                    }
                    return log
                }
            })
            .build()
        val externalStorageDirectory = Environment.getExternalStorageDirectory()
        // Log files go under the external storage root, in log/<package name>.
        var path = "${externalStorageDirectory.path}/log/$packageName"

        XLog.init(
            config,
            // 打印到文件
            FilePrinter
                .Builder(path)
                .build(),
            // Printer that print the log using android.util.Log
            AndroidPrinter()
        )
        // 全局捕获crash，记录后交给原来的处理者结束进程
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler writes the crash with a 100-line stack trace, thread info and a border, then
        // passes it on to the handler saved above.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            XLog.st(100).t().b().e("终极崩溃大法好", e)
            previousHandler?.uncaughtException(t, e)
        }


        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);

    }

}
