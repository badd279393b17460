/*
 * Holds one shared OkHttpClient and one Retrofit instance for the API at BASE_URL, plus helpers
 * for cookies, response checks, image loading and file upload. client builds the OkHttp client
 * once, init builds Retrofit on it once, and service and uploadFile dereference those cached
 * instances with !!, so init must run first. Each call made by that client passes
 * CommonInterceptor, which adds the token stored in RConifg and an appKey header. Server cookies
 * are kept in an in-memory jar that webCookie copies into the WebView.
 */
package com.brivaria.client.retrofit

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.SparseArray
import android.webkit.CookieManager
import android.widget.ImageView

import com.brivaria.client.R
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.realm.RConifg
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ReflectUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.elvishew.xlog.XLog

import io.realm.Realm

import java.io.File
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

import jp.wasabeef.glide.transformations.CropCircleTransformation

import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitHelper {
    private var sRetrofit: Retrofit? = null
    private var sOkHttpClient: OkHttpClient? = null
    private var CODE_HEADER = "HTTP状态码："
    /**
     * Maps each listed HTTP status to a label, e.g. 404 gives "HTTP状态码：404"; SparseArray.get
     * returns null for any code not put here.
     */
    private val sCodeArray = SparseArray<String>().apply {
        CODE_HEADER = "HTTP状态码："
        put(100, CODE_HEADER + "100")
        put(101, CODE_HEADER + "101")
        put(200, CODE_HEADER + "200")
        put(201, CODE_HEADER + "201")
        put(202, CODE_HEADER + "202")
        put(203, CODE_HEADER + "203")
        put(204, CODE_HEADER + "204")
        put(205, CODE_HEADER + "205")
        put(206, CODE_HEADER + "206")
        put(300, CODE_HEADER + "300")
        put(301, CODE_HEADER + "301")
        put(302, CODE_HEADER + "302")
        put(303, CODE_HEADER + "303")
        put(304, CODE_HEADER + "304")
        put(305, CODE_HEADER + "305")
        put(306, CODE_HEADER + "306")
        put(307, CODE_HEADER + "307")
        put(400, CODE_HEADER + "400")
        put(401, CODE_HEADER + "401")
        put(402, CODE_HEADER + "402")
        put(403, CODE_HEADER + "403")
        put(404, CODE_HEADER + "404")
        put(405, CODE_HEADER + "405")
        put(406, CODE_HEADER + "406")
        put(407, CODE_HEADER + "407")
        put(408, CODE_HEADER + "408")
        put(409, CODE_HEADER + "409")
        put(410, CODE_HEADER + "410")
        put(411, CODE_HEADER + "411")
        put(412, CODE_HEADER + "412")
        put(413, CODE_HEADER + "413")
        put(414, CODE_HEADER + "414")
        put(415, CODE_HEADER + "415")
        put(416, CODE_HEADER + "416")
        put(417, CODE_HEADER + "417")
        put(500, CODE_HEADER + "500")
        put(501, CODE_HEADER + "501")
        put(502, CODE_HEADER + "502")
        put(503, CODE_HEADER + "503")
        put(504, CODE_HEADER + "504")
        put(505, CODE_HEADER + "505")
    }
    val SCHEME = System.getProperty("brivaria.scheme") ?: "https"
    val HOST = System.getProperty("brivaria.host") ?: "api.service.example"
    val PORT = System.getProperty("brivaria.port") ?: "443"
    val BASE_URL = "$SCHEME://$HOST:$PORT/"

    /**
     * Builds Retrofit only on the first call, on the cached client and with Gson conversion; later
     * calls do nothing, whatever context they pass.
     */
    fun init(context: Context){
        if (sRetrofit == null){
            sRetrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client(context))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
    };
    /**
     * Returns a TLS socket factory built with MyTrustManager, or null if setting up the context
     * throws, in which case the exception is only printed.
     */
    private fun createSSLSocketFactory(): SSLSocketFactory? {
        var ssfFactory: SSLSocketFactory? = null
        try {
            val sc = SSLContext.getInstance("TLS")
            sc.init(null, arrayOf<TrustManager>(MyTrustManager()), SecureRandom())
            ssfFactory = sc.socketFactory
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ssfFactory
    }
    /**
     * Builds the client once with 30-second connect, read and write timeouts and returns that same
     * instance on every later call.
     */
    fun client(context: Context):OkHttpClient{
        if (sOkHttpClient == null){
            sOkHttpClient = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(CommonInterceptor())
                    // Keeps the server's cookies, so that webCookie has them to copy.
                    .cookieJar(JavaNetCookieJar(java.net.CookieManager()))
                    .build();
        };
        return sOkHttpClient!!;
    };
    /**
     * Copies the cookies the OkHttp jar would send to BASE_URL into the WebView CookieManager, so
     * pages loaded there carry the same cookies.
     */
    fun webCookie(context: Context){
        val client = RetrofitHelper.client(context);
        val cookieJar = client.cookieJar();
        val cookies = cookieJar.loadForRequest(HttpUrl.parse(RetrofitHelper.BASE_URL)!!);
        var sbCookie: StringBuilder = StringBuilder();
        cookies.forEach { cookie: Cookie ->
            var cookieStr = cookie.toString();
            try {
                // Removes the expires value from each cookie string, e.g. "a=1; expires=X; path=/"
                // becomes "a=1; ; path=/"; a cookie without expires is kept as it is.
                val p = Pattern.compile(".*expires=(.+?);.*")
                val matcher = p.matcher(cookieStr);
                if (matcher.find()){
                    cookieStr = cookieStr.replace("expires=" + matcher.group(1), "");
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
            // A ";" follows every cookie, including the last one.
            sbCookie.append(cookieStr);
            sbCookie.append(";");
        };
        val cookieStr = sbCookie.toString();
        CookieManager.getInstance().setCookie(BASE_URL, cookieStr);

    };
    fun <T>  service(service : Class<T>):T{
        // Logs an empty message with a stack trace two frames deep, which records who asked for
        // the service.
        XLog.st(2).d("");
        // Throws if init has not run, because sRetrofit is still null.
        return sRetrofit!!.create(service);
    };
    /**
     * 请求是否正常
     */
    fun isSuccess(response: Response<*>): Boolean {
        // A null body shows a toast and counts as a failure.
        val repData = response.body() ?: run {
            ToastUtils.showShort("返回数据为空")
            return false
        };
        try {
            // code and msg are read by reflection, so any body type with those fields works; only
            // code 0 counts as success.
            val reflect = ReflectUtils.reflect(repData);
            val code = reflect.field("code").get() as Int?;
            if (code == null || code != 0) {
                try {
                    val msg = reflect.field("msg").get() as String?;
                    ToastUtils.showShort(msg)
                } catch (e: Exception) {
                    XLog.w("",e)
                };
                // On 401 a "重新登录" broadcast is delivered synchronously to local receivers before
                // LoginActivity is started.
                if (code != null && code == 401) {
                    val intent = Intent();
                    intent.setAction("重新登录")
                    LocalBroadcastManager.getInstance(Utils.getApp()).sendBroadcastSync(intent);
                    LoginActivity.start(Utils.getApp())
                }
                return false;
            }
            return true;
        } catch (e: Exception) {
            TipsUtil.showUnknownError();
            XLog.w("",e)
        };
        return false;
    };
    /**
     * 显示图片
     * @param defResId 默认配图 -1为不显示
     */
    fun bitmap(url: String, imageView: ImageView, defResId: Int = R.mipmap.ic_shenqingjilu_298x298) {
        // An empty url leaves the ImageView untouched; Glide gets the application context, so the
        // load is not tied to an Activity lifecycle.
        if (!TextUtils.isEmpty(url)) {
            val req = Glide.with(imageView.context.applicationContext)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            // A negative defResId, such as -1, skips both the placeholder and the error image.
            if (defResId >= 0){
                req.placeholder(defResId).error(defResId);
            };
            req.into(imageView);
        }
    }
    /**
     * 显示圆形图片
     * @param defResId 默认配图 -1为不显示
     */
    fun circleBitmap(url: String, imageView: ImageView, defResId: Int = R.mipmap.ic_touxiang_140x140){
        if (!TextUtils.isEmpty(url)){
            val req = Glide.with(imageView.context.applicationContext)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(CropCircleTransformation(Glide.get(imageView.context.applicationContext).bitmapPool));
            if (defResId >= 0){
                req.placeholder(defResId).error(defResId);
            };
            // into is posted to the main looper because Glide requires it on the main thread,
            // which lets this helper be called from any thread.
            Handler(imageView.context.mainLooper).post({
                req.into(imageView);
            });
        }
    }

    /**
     * 上传文件
     */
    fun uploadFile(file: File, callback: Callback){
                val builder = MultipartBody.Builder();
                // The file is sent as a single multipart form part named "file", carrying its own
                // file name.
                builder.addFormDataPart("file", file.name, RequestBody.create(MediaType.parse("multipart/form-data; charset=utf-8"), file))
                builder.setType(MultipartBody.FORM);
                val request = Request.Builder()
                        .url(BASE_URL + "api/upload")
                        .post(builder.build())
                        .build();
        // Uses the cached client, so client or init must have run first; the call is asynchronous
        // and OkHttp runs the callback on a worker thread, not the main thread.
        sOkHttpClient!!.newCall(request).enqueue(callback);
    }
    /**
     * Runs for every request of the shared client, keeping its method and body and adding a token
     * header from the stored RConifg (empty if none) and an appKey header.
     */
    class CommonInterceptor : Interceptor {
        /**
         * 通用拦截器
         */
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val original = chain.request()
            val newUrl = original.url().newBuilder()
                    .scheme(original.url().scheme())
                    .host(original.url().host())
                    .addQueryParameter("appKey", "YOUR_APP_KEY")
                    .build()
            // Realm instances are bound to their thread, so a fresh one is opened on this network
            // thread, the record is copied out, and the instance is closed before the copy is
            // used.
            val _realm: Realm  = Realm.getDefaultInstance();
            val rC = _realm.where(RConifg::class.java).findFirst()?.let { _realm.copyFromRealm(it) };
            _realm.close();
            val request = original.newBuilder()
                    .method(original.method(), original.body())
                    .addHeader("token", rC?.token ?: "")
                    .addHeader("appKey", "YOUR_APP_KEY")
                    .build()
            return chain.proceed(request)
        }
    }
}
