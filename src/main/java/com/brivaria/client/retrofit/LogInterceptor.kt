/*
 * Times each call, reads the full response body, and logs the request line, any POST form fields,
 * the body and the elapsed milliseconds as one XLog entry. Reading consumes the body, so the
 * caller gets a new response carrying the same text and media type.
 */
package com.brivaria.client.retrofit

import com.elvishew.xlog.XLog

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

class LogInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var response: Response? = null
        try {
            val request = chain.request()
            val t1 = System.currentTimeMillis()
            response = chain.proceed(chain.request())
            val t2 = System.currentTimeMillis()
            val duration = t2 - t1
            val mediaType = response.body()!!.contentType()
            // string() drains the body stream, so the original body can't be read again and is
            // rebuilt below from this text.
            val body = response.body()!!.string()
            var data = request.toString() + "\n"
            if ("POST" == request.method()) {
                val sb = StringBuilder()
                if (request.body() is FormBody) {
                    val body = request.body() as FormBody
                    // Encoded pairs are joined as name=value with commas, e.g. fields a=1 and b=2
                    // end up as RequestParams:{a=1,b=2}.
                    for (i in 0..body.size() - 1) {
                        sb.append(body.encodedName(i) + "=" + body.encodedValue(i) + ",")
                    }
                    // drop the trailing comma, if any
                    if (sb.isNotEmpty()) {
                        sb.delete(sb.length - 1, sb.length)
                    }
                    data += "RequestParams:{$sb}\n"
                }
            }
            data += "Response:$body\n"
            data += "耗时: $duration 毫秒"
            XLog.b().d(data)
            val newBody = response.newBuilder().body(ResponseBody.create(mediaType, body))
            return newBody.build()
        } catch (e: Exception) {
            XLog.w("",e)
            // A request that was already answered is not sent a second time.
            return response ?: chain.proceed(chain.request())
        }
    }
}
