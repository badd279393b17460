// Stand-in for Qiniu RTC's com.qiniu.droid.rtc.QNSurfaceView: the view that renders a video track,
// usable in a layout.
package com.qiniu.droid.rtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class QNSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs)
