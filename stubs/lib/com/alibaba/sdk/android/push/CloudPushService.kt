// Stand-in for Aliyun push's com.alibaba.sdk.android.push.CloudPushService: keeps the bound
// account, the aliases and the shown notifications of this device, and answers on the main thread.
package com.alibaba.sdk.android.push

import android.os.Handler
import android.os.Looper
import java.util.UUID

class CloudPushService(val deviceId: String) {

    class ShownNotification(val title: String, val summary: String, val extras: Map<String, String>)

    private val utDeviceId = UUID.randomUUID().toString().replace("-", "")

    var account: String? = null
        private set
    private val aliasSet = LinkedHashSet<String>()
    private val shown = mutableListOf<ShownNotification>()

    val aliases: List<String>
        get() = synchronized(this) { aliasSet.toList() }
    val notifications: List<ShownNotification>
        get() = synchronized(this) { shown.toList() }

    fun getUTDeviceId(): String = utDeviceId

    fun bindAccount(account: String, callback: CommonCallback) {
        synchronized(this) { this.account = account }
        answer { callback.onSuccess(account) }
    }

    /** A null or empty alias removes all aliases. */
    fun removeAlias(alias: String?, callback: CommonCallback) {
        synchronized(this) {
            if (alias.isNullOrEmpty()) aliasSet.clear() else aliasSet.remove(alias)
        }
        answer { callback.onSuccess(alias) }
    }

    fun addAlias(alias: String?, callback: CommonCallback) {
        if (alias.isNullOrEmpty()) {
            answer { callback.onFailed("-1", "alias is empty") }
            return
        }
        synchronized(this) { aliasSet.add(alias) }
        answer { callback.onSuccess(alias) }
    }

    fun clearNotifications() {
        synchronized(this) { shown.clear() }
    }

    /** Keeps the notification as shown if the target is this device's account or one of its aliases. */
    internal fun show(target: String, notification: ShownNotification): Boolean = synchronized(this) {
        if (target != account && target !in aliasSet) return false
        shown.add(notification)
        true
    }

    private fun answer(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
