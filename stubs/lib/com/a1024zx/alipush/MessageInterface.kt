// Stand-in for the alipush wrapper's com.a1024zx.alipush.MessageInterface: the app's receiver of
// what the push channel delivers.
package com.a1024zx.alipush

import android.content.Context
import com.alibaba.sdk.android.push.notification.CPushMessage

/**
 * Receiver of push-channel deliveries; PushUtil.push calls only onNotification, posted to the main
 * thread.
 */
interface MessageInterface {
    fun onNotificationReceivedInApp(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?, openType: Int, openActivity: String?, openUrl: String?)

    fun onNotificationRemoved(context: Context?, messageId: String?)

    fun onNotification(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?)

    fun onNotificationOpened(context: Context?, title: String?, summary: String?, extraMap: String?)

    fun onMessage(context: Context?, cPushMessage: CPushMessage?)

    fun onNotificationClickedWithNoAction(context: Context?, title: String?, summary: String?, extraMap: String?)
}
