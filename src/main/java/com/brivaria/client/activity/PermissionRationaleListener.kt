package com.brivaria.client.activity

import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils

/**
 * Only shows a toast explaining why the permissions are needed.
 */
internal object PermissionRationaleListener : PermissionUtils.OnRationaleListener {
    override fun rationale(request: PermissionUtils.OnRationaleListener.ShouldRequest?) {
        ToastUtils.showShort("为了能正常使用基本功能,请授予相关权限")
    }
}
