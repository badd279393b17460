/*
 * Click handler that only shows a short toast saying it has been cleared; it does nothing else.
 */
package com.brivaria.client.activity

import android.view.View

import com.blankj.utilcode.util.ToastUtils

internal object ClearCacheClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        ToastUtils.showShort("已清除")
    }
}
