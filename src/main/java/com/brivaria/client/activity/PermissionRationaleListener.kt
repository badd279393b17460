package com.brivaria.client.activity

import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.UtilsTransActivity

/**
 * Shows a toast explaining why the permissions are needed, then lets the request go on.
 */
internal object PermissionRationaleListener : PermissionUtils.OnRationaleListener {
    override fun rationale(activity: UtilsTransActivity, request: PermissionUtils.OnRationaleListener.ShouldRequest) {
        ToastUtils.showShort("为了能正常使用基本功能,请授予相关权限")
        request.again(true)
    }
}
