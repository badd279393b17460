/*
 * Adapts the album picker's image loading to Glide: an album file is loaded by its path, and every
 * load shows the same default picture while pending and on failure.
 */
package com.brivaria.client.view

import android.widget.ImageView
import com.brivaria.client.R
import com.bumptech.glide.Glide
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.AlbumLoader

class MediaLoader : AlbumLoader {

    override fun load(imageView: ImageView, albumFile: AlbumFile) {
        load(imageView, albumFile.path)
    }

    override fun load(imageView: ImageView, url: String) {
        Glide.with(imageView.context)
                .load(url)
                .error(R.mipmap.pic_xinximorentu_214x214)
                .placeholder(R.mipmap.pic_xinximorentu_214x214)
                .crossFade()
                .into(imageView)
    }
}
