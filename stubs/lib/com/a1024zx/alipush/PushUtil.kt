// Stand-in for the alipush wrapper's com.a1024zx.alipush.PushUtil: starts the push channel of
// this device and delivers the notifications sent to it (through push) to the MessageInterface.
package com.a1024zx.alipush

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import java.util.UUID

object PushUtil {

    interface PushOption {
        fun setPushOption(service: CloudPushService?)
    }

    @Volatile
    private var context: Context? = null
    @Volatile
    private var service: CloudPushService? = null
    @Volatile
    private var messageInterface: MessageInterface? = null

    /**
     * Returns the new service at once and answers success with its device id later on the main
     * thread, as the real channel answers after registering.
     */
    @JvmStatic
    fun initCloudChannel(application: Application, appKey: String, appSecret: String, option: PushOption, callback: CommonCallback): CloudPushService {
        val cloudPushService = CloudPushService(UUID.randomUUID().toString().replace("-", ""))
        option.setPushOption(cloudPushService)
        context = application
        service = cloudPushService
        Handler(Looper.getMainLooper()).post { callback.onSuccess(cloudPushService.deviceId) }
        return cloudPushService
    }

    @JvmStatic
    fun setMessageInterface(messageInterface: MessageInterface) {
        this.messageInterface = messageInterface
    }

    /**
     * The server side of the channel: a notification for target (the bound account or an alias)
     * is shown and reaches MessageInterface.onNotification on the main thread; any other target
     * is not this device's, and nothing happens.
     */
    @JvmStatic
    fun push(target: String, title: String, summary: String, extras: Map<String, String>) {
        val cloudPushService = service ?: return
        if (!cloudPushService.show(target, CloudPushService.ShownNotification(title, summary, extras))) return
        Handler(Looper.getMainLooper()).post {
            messageInterface?.onNotification(context, title, summary, extras)
        }
    }
}
