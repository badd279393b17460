/*
 * Shows a full-width bottom popup offering photo or manual entry, and reports the chosen mode as a
 * string to the mListen callback before closing. Opening it dims the host activity's window, and
 * each dismissal through the overridden dismiss restores full alpha. mListen must be assigned
 * before either entry option is tapped, or reading the lateinit property throws.
 */
package com.brivaria.client.widgets.pw

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import com.brivaria.client.R

class EntryModePw(internal var mContext: Activity) : PopupWindow() {

    init {
        val inflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.pw_entry_mode, null)
        view.findViewById<TextView>(R.id.mTvCancel)
                .setOnClickListener { _: View? ->
                    this.dismiss()
                }
        view.findViewById<TextView>(R.id.mTvPhotoEntry)
                .setOnClickListener { _: View? ->
                    mListen("photoEntry")
                    this.dismiss()
                }
        view.findViewById<TextView>(R.id.mTvManualEntry)
                .setOnClickListener { _: View? ->
                    mListen("manualEntry")
                    this.dismiss()
                }
        this.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.height = ViewGroup.LayoutParams.WRAP_CONTENT
        this.isFocusable = true
        this.setBackgroundDrawable(ColorDrawable())
        this.contentView = view
        this.isOutsideTouchable = true
    }

    fun showPopupWindow(view: View) {
        // Acts as a toggle: a second call while the popup is showing closes it.
        if (!isShowing) {
            this.showAtLocation(view, Gravity.BOTTOM, 0, 0)
            // An alpha of 0.7 dims the activity window behind the popup; dismiss resets it to 1.0.
            setBackgroundAlpha(0.7f)
        } else {
            this.dismiss()
        }
    }

    override fun dismiss() {
        setBackgroundAlpha(1.0f)
        super.dismiss()
    }

    /**
     * Changes the alpha of the host activity's whole window, so everything behind the popup fades
     * evenly.
     */
    private fun setBackgroundAlpha(bgAlpha: Float) {
        val window: Window = mContext.getWindow()
        val lp: WindowManager.LayoutParams = window.attributes
        lp.alpha = bgAlpha
        mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        mContext.getWindow().setAttributes(lp)
    }

    /**
     * Receives "photoEntry" or "manualEntry"; it stays unset until the caller assigns it.
     */
    lateinit var mListen: (String) -> Unit
}
