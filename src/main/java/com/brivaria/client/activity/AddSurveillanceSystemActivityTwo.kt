/*
 * Second step of adding video surveillance. onCreate only sets the layout and toolbar title. start
 * places the given url in the launching Intent under the key url.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.brivaria.client.R

class AddSurveillanceSystemActivityTwo : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_surveillance_system_two)
        initToolbar("添加视频监控")
    }

    companion object {
        fun start(context: Context, url: String){
            val intent = Intent(context, AddSurveillanceSystemActivityTwo::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }
}
