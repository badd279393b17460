/*
 * Buffers the lines HttpLoggingInterceptor emits for one call and writes them to XLog as a single
 * entry once the "<-- END HTTP" line arrives.
 */
package com.brivaria.client.retrofit

import com.elvishew.xlog.XLog

import okhttp3.logging.HttpLoggingInterceptor

class HttpLogger : HttpLoggingInterceptor.Logger {
    private val mMessage = StringBuilder()
    override fun log(message: String) {
        if (message.startsWith("-->")) {
            // "--> END" closes the request section, so only other "-->" lines clear the buffer.
            if (!message.startsWith("--> END")) {
                mMessage.setLength(0)
            }
        }
        mMessage.append(message + "\n")
        if (message.startsWith("<-- END HTTP")) {
            XLog.b().d(mMessage.toString())
        }
    }
}
