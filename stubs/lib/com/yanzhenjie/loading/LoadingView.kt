// Stand-in for com.yanzhenjie:loading 1.0.2's LoadingView, which recyclerview-swipe's load-more
// footer shows (1.0.2 is not served, and 1.0.0 lacks setCircleColors): a plain round spinner mark
// in the first of the colours it is given.
package com.yanzhenjie.loading

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.ImageView

open class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    fun setCircleColors(r1: Int, r2: Int, r3: Int) {
        val size = (24 * resources.displayMetrics.density).toInt()
        setImageDrawable(GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setSize(size, size)
            setColor(r1)
            setStroke(size / 6, r2)
        })
    }
}
