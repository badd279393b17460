/*
 * Base class that the app's other screens extend. Each instance opens the default Realm in
 * onCreate and closes it in onDestroy. It also registers a local broadcast receiver for the action
 * "重新登录" and removes it in onDestroy. When that broadcast arrives, every open subclass finishes,
 * except a LoginActivity. The toolbar helpers find R.id.mToolbar in the current layout and install
 * it as the support action bar, so subclasses call them after setContentView.
 */
package com.brivaria.client.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View

import com.brivaria.client.R

import io.realm.Realm

open class BaseActivity : AppCompatActivity() {

    lateinit var mActionBar: ActionBar
    /**
     * Valid only between onCreate and onDestroy. Subclasses must not use it outside that window.
     */
    lateinit var mRealm: Realm
    lateinit var receiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRealm = Realm.getDefaultInstance()
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The check is on the runtime class, so a LoginActivity instance stays open while
                // every other open screen closes.
                if (this@BaseActivity !is LoginActivity) {
                    finish()
                }
            }

        }
        val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        // Local broadcasts stay inside this app's process. The receiver is removed again in
        // onDestroy, so it never outlives the activity.
        localBroadcastManager.registerReceiver(receiver, IntentFilter("重新登录"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with getDefaultInstance in onCreate, so each activity releases the Realm reference
        // it took.
        mRealm.close()
        val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        localBroadcastManager.unregisterReceiver(receiver)
    }

    /**
     * Shows an empty title and the up arrow, but unlike initToolbar(title) it attaches no
     * navigation click listener.
     */
    fun initToolbar() {
        findViewById<Toolbar>(R.id.mToolbar).title = ""
        if (findViewById<Toolbar>(R.id.mToolbar) != null) {

            setSupportActionBar(findViewById<Toolbar>(R.id.mToolbar))

            mActionBar = supportActionBar!!

            if (mActionBar != null) {
                // DISPLAY_HOME_AS_UP shows the back arrow, and DISPLAY_SHOW_TITLE keeps the
                // toolbar title visible.
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
                mActionBar.setDefaultDisplayHomeAsUpEnabled(true)
            }
        }
    }

    protected fun initToolbar(title: String) {
        findViewById<Toolbar>(R.id.mToolbar).title = title
        if (findViewById<Toolbar>(R.id.mToolbar) != null) {

            setSupportActionBar(findViewById<Toolbar>(R.id.mToolbar))

            mActionBar = supportActionBar!!

            if (mActionBar != null) {
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
                mActionBar.setDefaultDisplayHomeAsUpEnabled(true)
                // Tapping the arrow finishes this activity and returns to whatever screen is below
                // it.
                findViewById<Toolbar>(R.id.mToolbar).setNavigationOnClickListener {
                    finish()
                }
            }
        }
    }

    /**
     * Sets the title only, with no display options, so no up arrow is configured.
     */
    protected fun initToolbarNoBack(title: String) {
        findViewById<Toolbar>(R.id.mToolbar).title = title
        if (findViewById<Toolbar>(R.id.mToolbar) != null) {

            setSupportActionBar(findViewById<Toolbar>(R.id.mToolbar))

            mActionBar = supportActionBar!!
        }
    }

    /**
     * 改变状态栏图标颜色
     */
    protected fun statusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window.statusBarColor exists only from API 21, hence the version check.
            window.statusBarColor = resources.getColor(R.color.colorPrimary)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            // LIGHT_STATUS_BAR draws dark icons (API 23+), and LAYOUT_FULLSCREEN lets content draw
            // under the status bar. Assigning the value replaces any flags set earlier.
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = option
        }
    }
}
