/*
 * Shows one image taken from the "url" extra. The same mipmap is passed to ImageLoaderUtils for
 * both of its fallback images.
 */
package com.brivaria.client.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.brivaria.client.R
import com.brivaria.client.utils.ImageLoaderUtils

import kotlinx.android.synthetic.main.activity_img.*

class ImgActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_img)
        ImageLoaderUtils.loadImageViewHolder(this, intent.getStringExtra("url"), mIv, R.mipmap.pic_xinximorentu_214x214, R.mipmap.pic_xinximorentu_214x214)
    }

    companion object {
        /**
         * The url is stored under the "url" key that onCreate reads back.
         */
        fun start(context: Activity, url: String) {
            val intent = Intent(context, ImgActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }
}
