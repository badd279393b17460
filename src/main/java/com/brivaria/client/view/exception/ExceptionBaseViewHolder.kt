/*
 * Supplies the default empty, retry and loading views by inflating base layouts, and wires the
 * refresh buttons found inside the empty and retry views.
 */
package com.brivaria.client.view.exception

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.brivaria.client.R

open class ExceptionBaseViewHolder(private val mContext: Context) : ExceptionHolder(mContext) {
    override fun setOnClickEmpty(listener: View.OnClickListener): ExceptionHolder {
        // If the empty layout holds no button with this id, no listener is set.
        mEmptyView.findViewById<Button>(R.id.btnExRefresh)?.setOnClickListener(listener)
        return this
    }

    override fun setOnClickRefresh(listener: View.OnClickListener): ExceptionHolder {
        mRetryView.findViewById<Button>(R.id.btnExRefresh)?.setOnClickListener(listener)
        // The retry listener is also placed on the empty view's button, so one refresh handler
        // serves both states.
        setOnClickEmpty(listener)
        return this
    }

    override fun setEmpty(context: Context): View = LayoutInflater.from(context).inflate(R.layout.base_empty, null)

    override fun setRetry(context: Context): View = LayoutInflater.from(context).inflate(R.layout.base_retry, null)

    override fun setLoading(context: Context): View = LayoutInflater.from(context).inflate(R.layout.base_loading, null)
}
