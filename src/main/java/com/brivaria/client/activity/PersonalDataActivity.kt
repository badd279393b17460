/*
 * Shows and edits the user's profile (avatar, nickname, gender and birthday) as returned by
 * UserService.info(), and saves changes with UserService.update(). onCreate sets the layout,
 * attaches click handlers in initView, then calls get() to fill the form from the server. The url
 * and birthday fields are shared by the load callback, the photo upload, the date picker and the
 * save handler, and whichever writes last wins. Saving sends all four values as a JSON body; on
 * success it broadcasts a change notice and closes the screen.
 */
package com.brivaria.client.activity

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.brivaria.client.R
import com.brivaria.client.fragment.MineFragment
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiUpload
import com.brivaria.client.retrofit.entity.ApiUserInfo
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DatePickerDialogHandler
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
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
import java.util.Calendar
import java.util.GregorianCalendar

class PersonalDataActivity : BaseActivity() {

    /**
     * Avatar URL sent as headPic on save. The load sets it from the server (an empty string when
     * absent), and each successful upload replaces it; save refuses while it is null or empty.
     */
    var url: String? = null
    /**
     * Birthday text in yyyy-MM-dd form, set by the load or the date picker; save refuses while it
     * is null or empty.
     */
    var birthday: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_data)
        initToolbar("编辑个人资料")
        // initView and get() both look views up by id, so both need the layout set first.
        initView()
        get()
    }

    /**
     * Loads the current profile under a progress dialog that both callbacks dismiss; only a
     * response that RetrofitHelper.isSuccess accepts fills the form, otherwise the dialog simply
     * closes.
     */
    private fun get() {
        val progressDialog = DialogUtils.showProgressDialog(this, "请稍候")
        RetrofitHelper.service(UserService::class.java).info()
            .enqueue(object : Callback<ApiUserInfo> {
                override fun onFailure(call: Call<ApiUserInfo>?, t: Throwable?) {
                    progressDialog.dismiss()
                    TipsUtil.showFailure()
                    XLog.w("", t)
                }

                override fun onResponse(call: Call<ApiUserInfo>?, response: Response<ApiUserInfo>) {
                    progressDialog.dismiss()
                    // The non-null assertions on body and info throw inside this try, so a missing
                    // body or info ends as a logged warning and a toast.
                    try {
                        if (RetrofitHelper.isSuccess(response)) {
                            url = response.body()!!.info!!.headPic ?: ""
                            // Keeps only the first ten characters, so "1990-05-12T00:00:00"
                            // becomes "1990-05-12"; anything shorter than ten characters becomes
                            // null, which shows the placeholder and blocks save until a date is
                            // picked.
                            birthday =  response.body()!!.info!!.birthday?.run{
                                this.takeIf { it.length >= 10 }
                                    ?.let { this.substring(0, 10) }
                            }
                            findViewById<TextView>(R.id.tvBirthDate).text = birthday ?: "请选择"
                            RetrofitHelper.circleBitmap(url ?: "", findViewById<ImageView>(R.id.ivHeadPortrait))
                            findViewById<EditText>(R.id.etName).setText(response.body()!!.info!!.nickname ?: "")
                            // A null sex counts as 0, and any value other than 1 or 2 leaves the
                            // group unchecked, which save treats as incomplete.
                            when (response.body()!!.info!!.sex ?: 0) {
                                1 -> findViewById<RadioGroup>(R.id.rgGender).check(R.id.rbSex1)
                                2 -> findViewById<RadioGroup>(R.id.rgGender).check(R.id.rbSex2)
                            }
                        }
                    } catch (e: Exception) {
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }

            })
    }

    private fun initView() {
        // Tapping the avatar row opens a single-choice image picker with the camera enabled; the
        // chosen file is uploaded and its returned URL becomes the avatar.
        findViewById<LinearLayout>(R.id.llHeadPortrait).setOnClickListener {
            Album.image(this)
                .singleChoice()
                .camera(true)
                .columnCount(3)
                .onResult(object : Action<java.util.ArrayList<AlbumFile>> {
                    override fun onAction(result: java.util.ArrayList<AlbumFile>) {
                        val dialog = DialogUtils.showProgressDialog(this@PersonalDataActivity, "请稍候")
                        // One progress dialog covers every file in the result, and each upload
                        // callback dismisses it.
                        for (file in result) {
                            RetrofitHelper.uploadFile(File(file.path), object : okhttp3.Callback {
                                override fun onFailure(call: okhttp3.Call?, e: IOException) {
                                    dialog.dismiss()
                                    TipsUtil.showFailure()
                                    XLog.w("", e)
                                }

                                override fun onResponse(call: okhttp3.Call?, response: okhttp3.Response) {
                                    dialog.dismiss()
                                    try {
                                        // The upload reply is parsed as ApiUpload and its url
                                        // replaces the field, so the next save sends the new
                                        // picture; an unparsable body or null url goes to the
                                        // catch and leaves url unchanged.
                                        url = Gson().fromJson(response.body()!!.string(), ApiUpload::class.java).url!!
                                        // The image view update is posted through runOnUiThread.
                                        runOnUiThread {
                                            RetrofitHelper.bitmap(url!!, findViewById<ImageView>(R.id.ivHeadPortrait))
                                        }
                                    } catch (e: Exception) {
                                        XLog.w("", e)
                                        ToastUtils.showShort("发生错误,请稍后再试")
                                    }
                                }
                            })
                        }
                    }
                })
                .start()
        }
        findViewById<LinearLayout>(R.id.llBirthDate).setOnClickListener {
            // Start and end are today's date with the year replaced by 1900 and 2050; the picker
            // opens on the current time.
            val endDate = GregorianCalendar()
            val startDate = GregorianCalendar()
            val currentDate = GregorianCalendar()
            endDate.set(Calendar.YEAR, 2050)
            startDate.set(Calendar.YEAR, 1900)
            currentDate.timeInMillis = System.currentTimeMillis()
            DatePickerDialogHandler.newInstance(this, startDate, endDate, currentDate, object : DatePickerDialogHandler.OnClickListener {
                override fun onClick(dialog: DatePickerDialog?, year: Int, month: Int, dayOfMonth: Int) {
                    // DatePickerDialog months are zero-based, hence the +1: year 1990, month 4,
                    // day 7 gives "1990-05-07".
                    birthday = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    findViewById<TextView>(R.id.tvBirthDate).text = birthday
                }
            }).show()
        }
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Save goes ahead only with a non-empty name, an avatar URL, a birthday and a checked
            // gender; -1 means no radio button is checked.
            if (findViewById<EditText>(R.id.etName).text.toString().isNotEmpty()
                && !url.isNullOrEmpty()
                && !birthday.isNullOrEmpty()
                && findViewById<RadioGroup>(R.id.rgGender).checkedRadioButtonId != -1
            ) {
                // Same mapping as the load, in reverse: rbSex1 to 1 and rbSex2 to 2.
                val sex = when (findViewById<RadioGroup>(R.id.rgGender).checkedRadioButtonId) {
                    R.id.rbSex1 -> {
                        1
                    }
                    R.id.rbSex2 -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                val progressDialog = DialogUtils.showProgressDialog(this@PersonalDataActivity, "请稍候")
                // LinkedHashMap keeps insertion order, so the JSON object lists its keys in this
                // order; every value is a string, sex included.
                val params = LinkedHashMap<String, String>().apply {
                    put("headPic", url!!)
                    put("nickname", findViewById<EditText>(R.id.etName).text.toString())
                    put("sex", sex.toString())
                    put("birthday", birthday.toString())
                }
                // The map is serialised with Gson and sent as a UTF-8 JSON request body.
                val requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), Gson().toJson(params))
                RetrofitHelper.service(UserService::class.java)
                    .update(requestBody)
                    .enqueue(object : Callback<ApiGeneral> {
                        override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                            progressDialog.dismiss()
                            TipsUtil.showFailure()
                            XLog.w("", t)
                        }

                        override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>) {
                            progressDialog.dismiss()
                            try {
                                if (RetrofitHelper.isSuccess(response)) {
                                    // Shows the server's message, or the default text when msg is
                                    // null.
                                    ToastUtils.showShort(response.body()!!.msg ?: "成功")
                                    //发送广播通知主页数据变化
                                    LocalBroadcastManager.getInstance(this@PersonalDataActivity.applicationContext)
                                        .sendBroadcast(Intent(MineFragment::class.java.simpleName))
                                    finish()
                                }
                            } catch (e: Exception) {
                                XLog.w("", e)
                                ToastUtils.showShort("发生错误,请稍后再试")
                            }
                        }
                    })
            } else
                ToastUtils.showShort("请将信息填充完整")
        }
    }

    companion object {
        /**
         * Launches this screen with an explicit Intent and no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, PersonalDataActivity::class.java))
        }
    }
}
