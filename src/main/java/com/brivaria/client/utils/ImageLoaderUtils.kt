/*
 * Loads an image URL into an ImageView with Glide. One overload also sets drawable resources that
 * are shown while loading and when loading fails.
 */
package com.brivaria.client.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

object ImageLoaderUtils {
    fun loadImageViewHolder(context: Context, url: String?, imageView: ImageView, placeholder: Int, error: Int) {
        Glide.with(context).load(url).placeholder(placeholder).error(error).into(imageView)
    }

    fun loadImageViewHolder(context: Context, url: String?, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }
}
