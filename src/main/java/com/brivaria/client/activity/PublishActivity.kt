/*
 * Screen that only sets its layout, plus a companion start helper that launches it from any
 * Context.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.brivaria.client.R

class PublishActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish)
    }

    companion object {
        /**
         * Builds an explicit Intent for this class; callers pass no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, PublishActivity::class.java))
        }
    }
}
