package com.brivaria.client.service

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import com.brivaria.client.R
import com.brivaria.client.activity.CallActivity

class CallService : Service() {

    /**
     * Runs as a foreground service under notification id 1 on channel "call", which AppContext
     * creates, so the ongoing-call notice shows while it lives. CallActivity starts it once a call
     * is connected and stops it when the call screen ends.
     */
    override fun onCreate() {
        super.onCreate()
        val intent = Intent(this, CallActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        // 实例化NotificationCompat.Builder并设置相关属性
        startForeground(1, NotificationCompat.Builder(applicationContext, "call")
                .setContentText("当前有通话进行中")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .build())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true also removes the id 1 notification posted in onCreate.
        stopForeground(true)
    }
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
