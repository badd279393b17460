/*
 * Shows failure toasts: a network message when disconnected, otherwise a generic unknown-error
 * one.
 */
package com.brivaria.client.utils

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils

/**
 * 提示处理
 */
object TipsUtil {


    fun showFailure() {
        if (NetworkUtils.isConnected()) {
            showUnknownError()
        } else {
            ToastUtils.showShort("无法连接到服务器,请检查网络状态")
        }
    }

    fun showUnknownError() {
        ToastUtils.showShort("发生未知错误,请稍后再试")
    }


}
