package com.brivaria.client.view.exception

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.brivaria.client.R

/**
 * Its empty view tells that no community is bound yet; its button (btnExRefresh) takes the
 * setOnClickEmpty listener, so call that after setOnClickRefresh, which sets the same button.
 */
class PortkeysExceptionViewHolder(context: Context) : ExceptionBaseViewHolder(context) {
    override fun setEmpty(context: Context): View = LayoutInflater.from(context).inflate(R.layout.portkeys_empty, null)
}
