/*
 * First step of adding video surveillance: a screen whose submit button opens the second step.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.brivaria.client.R

class AddSurveillanceSystemActivityOne : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_surveillance_system_one)
        initToolbar("添加视频监控")

        findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            // Always passes an empty string as the url, so the second screen receives a blank url
            // extra from here.
            AddSurveillanceSystemActivityTwo.start(this,"")
        }

    }

    companion object {
        fun start(context: Context){
            val intent = Intent(context, AddSurveillanceSystemActivityOne::class.java)
            context.startActivity(intent)
        }
    }
}
