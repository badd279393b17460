// Stand-in for Aliyun push's com.alibaba.sdk.android.push.CommonCallback: the answer to a call
// on the push service.
package com.alibaba.sdk.android.push

interface CommonCallback {
    fun onSuccess(response: String?)

    fun onFailed(errorCode: String?, errorMessage: String?)
}
