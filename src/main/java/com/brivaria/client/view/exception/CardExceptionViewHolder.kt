package com.brivaria.client.view.exception

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.brivaria.client.R

/**
 * Its empty view is a picture over a line of text (imageView, textView2), which callers fill; it
 * has no button, so only the retry view is clickable.
 */
class CardExceptionViewHolder(context: Context) : ExceptionBaseViewHolder(context) {
    override fun setEmpty(context: Context): View = LayoutInflater.from(context).inflate(R.layout.card_empty, null)
}
