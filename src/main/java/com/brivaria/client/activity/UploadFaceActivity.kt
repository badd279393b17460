/*
 * Lets a resident pick or shoot one photo, upright and shrink it, upload it to get a URL, and then
 * submit that URL with the building, estate, room and ID-card values passed in the launching
 * intent. The `url` field is the state everything shares: get() fills it from the server's
 * existing record when one has a face image, the picker's upload callback overwrites it, and the
 * submit button refuses to send until it is non-empty. start() packs the four extras that onCreate
 * reads back under the same keys. Each network call shows a progress dialog that both its failure
 * and response callbacks dismiss.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiCardInfo
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiUpload
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.ImageLoaderUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.IOException

class UploadFaceActivity : BaseActivity() {
    /**
     * Face image URL that submit sends; set either by get() from the stored record or by a fresh
     * upload, whichever finished last.
     */
    var url: String? = null
    /**
     * -1 marks a missing extra; onCreate calls finish() when buildingId or estateId is still -1.
     */
    var buildingId: Int = -1
    var estateId: Int = -1
    var roomNumber: String? = null
    var identityCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_face)
        // Keys here must match those written in start().
        buildingId = intent.getIntExtra("buildingId", -1)
        estateId = intent.getIntExtra("estateId", -1)
        roomNumber = intent.getStringExtra("roomNumber")
        identityCode = intent.getStringExtra("identityCode")
        if (buildingId == -1 || estateId == -1)
            finish()

        initToolbar("我的人脸")
        // Tapping the image opens the picker; the chosen photo replaces whatever URL is currently
        // held.
        findViewById<ImageView>(R.id.ivPic).setOnClickListener {
            // singleChoice means the result list normally holds one file, so the loop below runs
            // once and one upload is made.
            Album.image(this)
                .singleChoice()
                .camera(true)
                .columnCount(4)
                .onResult(Action<ArrayList<AlbumFile>> {
                    val progress = DialogUtils.showProgressDialog(this@UploadFaceActivity, "请稍候")
                    for (i in it) {
                        val file = File(i.path)
                        // Rotating by the EXIF degree around the bitmap centre stands the photo
                        // upright before scaling, so the 1080px limit applies to the displayed
                        // width.
                        val degree = ImageUtils.getRotateDegree(i.path)
                        val bitmap = ImageUtils.getBitmap(file)
                        var rotate = ImageUtils.rotate(bitmap, degree, bitmap.width / 2f, bitmap.height / 2f)

                        // Scale down to at most 1080px wide, never up
                        var scale = 1080 / rotate.width.toFloat()
                        if (scale > 1)
                            scale = 1f
                        // A 4000×3000 photo gives scale = 0.27 and is saved at 1080×810. A 720px-wide
                        // photo keeps scale = 1 and its size.
                        val scaledBitmap = ImageUtils.compressByScale(rotate, scale, scale)
                        XLog.d("scaleImage " + scaledBitmap.width + " " + scaledBitmap.height)
                        // The cached copy reuses the source file name, so picking the same photo
                        // again overwrites the earlier cached JPEG.
                        val cacheFile = File(PathUtils.getInternalAppCachePath() + "/" + file.name)
                        ImageUtils.save(scaledBitmap, cacheFile, Bitmap.CompressFormat.JPEG)

                        // Both callbacks dismiss the progress dialog, so it closes whether the
                        // upload fails or returns.
                        RetrofitHelper.uploadFile(cacheFile, object : okhttp3.Callback {
                            override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                                progress.dismiss()
                                TipsUtil.showFailure()
                                XLog.w("", e)
                            }

                            override fun onResponse(call: okhttp3.Call?, response: okhttp3.Response?) {
                                progress.dismiss()
                                try {
                                    // Any null among the response, its body or pojo.url throws on
                                    // the !! and ends in the catch below, leaving url unchanged.
                                    val txt = response!!.body()!!.string()
                                    XLog.d(txt)
                                    val pojo = Gson().fromJson(txt,
                                        ApiUpload::class.java)
                                    url = pojo.url!!
                                    // runOnUiThread keeps the view update on the main thread,
                                    // whichever thread the callback runs on.
                                    runOnUiThread {
                                        RetrofitHelper.bitmap(url!!,
                                            findViewById<ImageView>(R.id.ivPic))
                                    }
                                } catch (e: Exception) {
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                }
                            }
                        })
                    }
                })
                .onCancel(Action<String> {

                })
                .start()
        }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            // Submitting needs a URL from either an upload or the stored record; otherwise only a
            // prompt is shown.
            if (url.isNullOrEmpty()) {
                ToastUtils.showShort("请先点击上面的加号上传照片")
                return@setOnClickListener
            }
            val progress = DialogUtils.showProgressDialog(this@UploadFaceActivity, "请稍候")
            // Fields are sent as one JSON object; a null room number or identity code goes as an
            // empty string, not as JSON null.
            val map = mutableMapOf<String, String>()
            map["faceUrl"] = url!!
            map["buildingId"] = buildingId.toString()
            map["roomNumber"] = roomNumber ?: ""
            map["estateId"] = estateId.toString()
            map["idCard"] = identityCode ?: ""

            val body = RequestBody.create(
                MediaType.parse("application/json;charset=UTF-8"), Gson().toJson(map))
            RetrofitHelper.service(DoorService::class.java)
                .uploadface(body)
                .enqueue(object : Callback<ApiGeneral> {
                    override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                        progress.dismiss()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                        progress.dismiss()
                        try {
                            // Only a successful response shows the server message (or a default
                            // text when msg is null) and closes the screen; an unsuccessful one
                            // just dismisses the dialog and leaves the user on the page.
                            if (RetrofitHelper.isSuccess(response)) {
                                ToastUtils.showShort(response.body()!!.msg ?: "成功")
                                finish()
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
        }
        get()
    }

    /**
     * Fetches the record stored for identityCode and, when it already has a face image, shows it
     * and seeds url so the user can resubmit without uploading again; called once at the end of
     * onCreate, after the click listeners are set.
     */
    private fun get() {
        val progress = DialogUtils.showProgressDialog(this, "请稍候")
        RetrofitHelper.service(DoorService::class.java)
            .idCard(identityCode!!)
            .enqueue(object : Callback<ApiCardInfo> {
                override fun onFailure(call: Call<ApiCardInfo>, t: Throwable) {
                    progress.dismiss()
                    TipsUtil.showFailure()
                    XLog.w("", t)
                }

                override fun onResponse(call: Call<ApiCardInfo>, response: Response<ApiCardInfo>) {
                    progress.dismiss()
                    try {
                        if (RetrofitHelper.isSuccess(response)) {
                            // All three checks must pass: info present, faceUrl present and
                            // faceUrl longer than zero characters; otherwise the placeholder image
                            // and the current url stay as they are.
                            if (response.body()!!.info != null && response.body()!!.info!!.faceUrl != null && response.body()!!.info!!.faceUrl!!.length > 0) {
                                ImageLoaderUtils.loadImageViewHolder(this@UploadFaceActivity, response.body()!!.info!!.faceUrl, findViewById<ImageView>(R.id.ivPic))
                                url = response.body()!!.info!!.faceUrl
                            }
                        }
                    } catch (e: Exception) {
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }
            })
    }

    companion object {

        /**
         * Extra keys must match those read in onCreate; roomNumber and identityCode are non-null
         * here, so this entry point always supplies both.
         */
        fun start(context: Context, buildingId: Int, estateId: Int, roomNumber: String, identityCode: String) {
            val intent = Intent(context, UploadFaceActivity::class.java)
            intent.putExtra("buildingId", buildingId)
            intent.putExtra("estateId", estateId)
            intent.putExtra("roomNumber", roomNumber)
            intent.putExtra("identityCode", identityCode)
            context.startActivity(intent)
        }
    }
}
