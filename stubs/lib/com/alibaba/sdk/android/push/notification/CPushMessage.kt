// Stand-in for Aliyun push's com.alibaba.sdk.android.push.notification.CPushMessage: a message
// (not a notification) from the push channel. The app only logs it.
package com.alibaba.sdk.android.push.notification

class CPushMessage
