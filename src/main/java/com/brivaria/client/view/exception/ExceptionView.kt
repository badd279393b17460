package com.brivaria.client.view.exception

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Switches a list screen between its content, the child given in the layout, and the holder's
 * empty, retry and loading views, showing one at a time.
 */
class ExceptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Assigning it attaches the holder's views, as setHolder does.
     */
    var holder: ExceptionHolder
        get() = mHolder
        set(value) {
            setHolder(value)
        }

    private lateinit var mHolder: ExceptionHolder

    private lateinit var mContentView: View

    /**
     * The holder's views are added hidden after the content; returns the holder for chaining.
     */
    @JvmName("attachHolder")
    fun setHolder(holder: ExceptionHolder): ExceptionHolder {
        mHolder = holder
        mContentView = getChildAt(0)
        for (view in arrayOf(holder.mEmptyView, holder.mRetryView, holder.mLoadingView)) {
            view.visibility = View.GONE
            addView(view)
        }
        return holder
    }

    fun showLoadingView() = show(mHolder.mLoadingView)

    fun showRetryView() = show(mHolder.mRetryView)

    fun showEmptyView() = show(mHolder.mEmptyView)

    fun showContentView() = show(mContentView)

    private fun show(view: View) {
        for (i in 0 until childCount) {
            getChildAt(i).visibility = if (getChildAt(i) == view) View.VISIBLE else View.GONE
        }
    }
}
