/*
 * Shows one household member's record for editing, fills it from the server, and saves or removes
 * it. onCreate reads the ids from the launching intent, wires every picker and button in initView,
 * then calls get() to load the record. Picker choices, the loaded record and the recognized ID
 * card fields all land in the shared mHouseHold. Name, phone, address and ID number are read back
 * from their text fields at save time, and url holds the uploaded face photo. A photo of an ID
 * card is uploaded and passed to identificationCard, whose recognized fields overwrite the form.
 * Saving and cancelling both send a local broadcast and finish the screen on success.
 */
package com.brivaria.client.activity

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiDetectidcard
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiHouseholdInfo
import com.brivaria.client.retrofit.entity.ApiUpload
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DatePickerDialogHandler
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.widgets.pw.EntryModePw
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HouseHoldInfoActivity : BaseActivity() {

    companion object {
        /**
         * Launches the screen with the three ids as extras. onCreate reads them back under the
         * same keys, so renaming a key here needs the same change there. Missing extras become -1
         * for the two ids and 0 for the card count.
         */
        fun start(context: Context, houseHoldId: Int, totalDoorCardNumber: Int, sourceHouseHoldId: Int) {
            val intent = Intent(context, HouseHoldInfoActivity::class.java)
            intent.putExtra("houseHoldId", houseHoldId)
            intent.putExtra("totalDoorCardNumber", totalDoorCardNumber)
            intent.putExtra("sourceHouseHoldId", sourceHouseHoldId)
            context.startActivity(intent)
        }
    }

    /**
     * Created on the first tap of the input-method row and reused after that, so its listener is
     * attached only once.
     */
    var entryModePw: EntryModePw? = null

    /**
     * Address of the uploaded face photo, taken from the upload response and sent as headerPic on
     * save. It stays null, and headerPic goes out empty, until a face upload in this screen gets a
     * reply with a url.
     */
    var url: String? = null

    /**
     * Household id from the intent, -1 when absent. It keys the load, update and leave requests.
     */
    var houseHoldId = -1
    /**
     * Sent in the update body and as the second argument of the leave request. It is -1 when the
     * extra is missing.
     */
    var sourceHouseHoldId = -1

    /**
     * Working copy of the record. Its -1 codes mean "not chosen yet" and drive the completeness
     * checks in the save handler.
     */
    var mHouseHold = Household()

    /**
     * The order of these arrays is the stored code. care and customers are saved as index + 1,
     * while foreignNationality is saved as the bare index, so reordering or inserting entries
     * changes what earlier records mean.
     */
    val care = arrayOf("普通", "伤残人士", "孤寡老人", "老上访户", "老干部", "留守儿童", "五保户", "其他")
    val foreignNationality = arrayOf("否", "是")
    /**
     * Nation is stored and sent as the chosen label, not as an index, so the order of this list
     * only affects how the picker looks.
     */
    val nations = arrayOf("汉族", "蒙古族", "回族", "藏族", "维吾尔族", "苗族", "彝族", "壮族",
            "布依族", "朝鲜族", "满族", "侗族", "瑶族", "白族", "土家族", "哈尼族", "哈萨克族", "傣族",
            "黎族", "傈僳族", "佤族", "畲族", "高山族", "拉祜族", "水族", "东乡族", "纳西族",
            "景颇族", "柯尔克孜族", "土族", "达斡尔族", "仫佬族", "羌族", "布朗族", "撒拉族", "毛难族",
            "仡佬族", "锡伯族", "阿昌族", "普米族", "塔吉克族", "怒族", "乌兹别克族", "俄罗斯族",
            "鄂温克族", "崩龙族", "保安族", "裕固族", "京族", "塔塔尔族", "独龙族", "鄂伦春族",
            "赫哲族", "门巴族", "珞巴族", "基诺族")
    val customers = arrayOf("业主", "家人", "代理人", "租客", "临时客人")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_household_info)

        // getIntExtra falls back to -1 when the extra is missing, so both ids are -1 if the screen
        // is opened without start().
        houseHoldId = intent.getIntExtra("houseHoldId", -1)
        sourceHouseHoldId = intent.getIntExtra("sourceHouseHoldId", -1)
        (findViewById(R.id.mTvTotalDoorCardNumber) as TextView).text = "" + intent.getIntExtra("totalDoorCardNumber", 0)
        initToolbar("住户信息")

        // initView runs first, so every handler exists and the form shows manual entry before
        // get() fills the fields when its response arrives.
        initView()

        get()
    }

    /**
     * 初始化界面
     */
    private fun initView() {
        (findViewById(R.id.llPhotoEntry) as LinearLayout).visibility = View.GONE    //隐藏拍照录入
        (findViewById(R.id.llManualEntry) as LinearLayout).visibility = View.VISIBLE//显示手工录入
        (findViewById(R.id.tvSelectTheInputMethod) as TextView).text = "手工录入"

        (findViewById(R.id.llFaceInformation) as LinearLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Face photo picker. It allows one image, from the gallery or the camera, and the
                // result goes through rotation, resizing and upload.
                Album.image(this@HouseHoldInfoActivity)
                        .singleChoice()
                        .camera(true)
                        .columnCount(4)
                        .onResult(object : Action<ArrayList<AlbumFile>> {
                            override fun onAction(result: ArrayList<AlbumFile>) {
                                // One progress dialog covers the whole result list, and each
                                // upload callback dismisses it.
                                val dialog = DialogUtils.showProgressDialog(this@HouseHoldInfoActivity, "请稍候")
                                for (albumFile in result) {
                                    val  file = File(albumFile.path)

                                    // ImageUtils reads the file's rotation, and the bitmap is
                                    // turned by that many degrees around its centre before
                                    // scaling, so the uploaded copy is upright.
                                    val mRotateDegree = ImageUtils.getRotateDegree(albumFile.path)
                                    var bitmap: Bitmap = ImageUtils.getBitmap(file)
                                    bitmap = ImageUtils.rotate(bitmap, mRotateDegree, bitmap.width / 2f, bitmap.height / 2f)
                                    // 宽度最多缩放到 1080，不放大
                                    var ratio: Float = 1080f / bitmap.width
                                    // For a 4000-pixel-wide photo the ratio is 0.27, giving a
                                    // width of 1080. For an 800-wide photo it is 1.35, clamped to
                                    // 1, so the image keeps its size.
                                    if (ratio > 1f) {
                                        ratio = 1f
                                    }
                                    bitmap = ImageUtils.compressByScale(bitmap, ratio, ratio)
                                    XLog.d("scaleImage " + bitmap.width + " " + bitmap.height)
                                    // The resized copy is written as JPEG to the app's internal
                                    // cache under the original file name. Picking a file with the
                                    // same name overwrites the earlier copy, and the upload sends
                                    // this copy, not the original.
                                    val cacheFileName = PathUtils.getInternalAppCachePath() + "/" + file.name
                                    val cacheFile = File(cacheFileName)
                                    ImageUtils.save(bitmap, cacheFile, Bitmap.CompressFormat.JPEG)

                                    RetrofitHelper.uploadFile(cacheFile, object : okhttp3.Callback {
                                        override fun onFailure(call: okhttp3.Call, e: IOException) {
                                            dialog.dismiss()
                                            TipsUtil.showFailure()
                                            XLog.w("", e)
                                        }

                                        @Throws(IOException::class)
                                        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                                            // Both callbacks dismiss the shared dialog before
                                            // handling the reply.
                                            dialog.dismiss()
                                            try {
                                                // A missing body or a null url makes the !! throw
                                                // before url is assigned. url then keeps its
                                                // previous value, and the catch shows the error
                                                // toast.
                                                val result = response.body()!!.string()
                                                XLog.d(result)
                                                val info = Gson().fromJson(result, ApiUpload::class.java)
                                                url = info.url!!
                                                // The toast and label change are posted to the UI
                                                // thread with runOnUiThread.
                                                runOnUiThread {
                                                    // An empty url shows the failure toast. url is still
                                                    // stored as empty, so a later save sends an empty
                                                    // headerPic.
                                                    if (url?.isNotEmpty() == true) {
                                                        ToastUtils.showShort("照片上传成功,点击保存以确认")
                                                        (findViewById(R.id.mTvIsHeaderPic) as TextView).text = "照片上传成功,待保存"
                                                    } else {
                                                        ToastUtils.showShort("照片上传失败,请重试")
                                                    }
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
                        .onCancel(object : Action<String> {
                            override fun onAction(it: String) {
                            }
                        })
                        .start()
            }
        })
        (findViewById(R.id.llSelectTheInputMethod) as LinearLayout).setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View) {
                // The popup is built lazily on the first tap. Later taps only show it again.
                if (entryModePw == null) {
                    entryModePw = EntryModePw(this@HouseHoldInfoActivity)
                    // The listener receives "manualEntry" or "photoEntry" and toggles the two
                    // entry layouts and the row label. Any other value leaves the form unchanged.
                    entryModePw?.mListen = {                        //对返回的内容进行监听
                        when (it) {
                            "manualEntry" -> {
                                (findViewById(R.id.llPhotoEntry) as LinearLayout).visibility = View.GONE    //隐藏拍照录入
                                (findViewById(R.id.llManualEntry) as LinearLayout).visibility = View.VISIBLE//显示手工录入
                                (findViewById(R.id.tvSelectTheInputMethod) as TextView).text = "手工录入"
                            }
                            "photoEntry" -> {
                                (findViewById(R.id.llPhotoEntry) as LinearLayout).visibility = View.VISIBLE   //显示拍照录入
                                (findViewById(R.id.llManualEntry) as LinearLayout).visibility = View.GONE  //隐藏手工录入
                                (findViewById(R.id.tvSelectTheInputMethod) as TextView).text = "拍照录入"
                            }
                        }
                    }
                }
                // The popup is anchored to the same row that opens it.
                entryModePw?.showPopupWindow(findViewById(R.id.llSelectTheInputMethod))
            }
        })

        (findViewById(R.id.llAddPhotos) as ImageView).setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View) {
                // ID card photo picker. Unlike the face photo, the chosen file is uploaded as it
                // is, without rotation or resizing.
                Album.image(this@HouseHoldInfoActivity)
                        .singleChoice()
                        .camera(true)
                        .columnCount(3)
                        .onResult(object : Action<java.util.ArrayList<AlbumFile>> {
                            override  fun onAction(result: ArrayList<AlbumFile>) {
                                val dialog = DialogUtils.showProgressDialog(this@HouseHoldInfoActivity, "请稍候")
                                for (albumFile in result) {
                                    RetrofitHelper.uploadFile(File(albumFile.path), object : okhttp3.Callback {
                                        override fun onFailure(call: okhttp3.Call, e: IOException) {
                                            dialog.dismiss()
                                            TipsUtil.showFailure()

                                            XLog.w("", e)
                                        }

                                        @Throws(IOException::class)
                                        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                                            dialog.dismiss()
                                            try {
                                                val result = response.body()!!.string()
                                                val jobj = JSONObject(result)
                                                // optString defaults to empty, so a reply without a
                                                // url only closes the dialog and shows no message. A
                                                // non-empty url goes to identificationCard, which
                                                // switches to the UI thread itself.
                                                val url = jobj.optString("url", "")
                                                if (url.isNotEmpty())
                                                    identificationCard(url)
                                            } catch (e: Exception) {
                                                XLog.w("", e)
                                                ToastUtils.showShort("发生错误,请稍后再试")
                                            }
                                        }
                                    })
                                }
                            }
                        })
                        .onCancel(object : Action<String> {
                            override fun onAction(it: String) {
                            }
                        })
                        .start()
            }
        })
        (findViewById(R.id.mLlCare) as LinearLayout).setOnClickListener {
            AlertDialog.Builder(this@HouseHoldInfoActivity)
                    .setItems(care, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            (findViewById(R.id.mTvCare) as TextView).text = care[which]
                            // Picking the third entry (index 2) stores 3. get() maps it back with
                            // care[it - 1].
                            mHouseHold.careType = which + 1
                        }
                    }).create().show()
        }
        (findViewById(R.id.mLlForeignNationality) as LinearLayout).setOnClickListener {
            AlertDialog.Builder(this@HouseHoldInfoActivity)
                    .setItems(foreignNationality, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            (findViewById(R.id.mTvForeignNationality) as TextView).text = foreignNationality[which]
                            // Stored as the bare index, 0 or 1, which matches
                            // foreignNationality[it] in get().
                            mHouseHold.isForeign = which

                        }
                    }).create().show()
        }
        (findViewById(R.id.llGender) as LinearLayout).setOnClickListener {
            // Gender is stored as the chosen label, read back from the text view, so the server
            // receives text rather than a code.
            val ss = arrayOf("男", "女")
            AlertDialog.Builder(this@HouseHoldInfoActivity)
                    .setItems(ss, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            (findViewById(R.id.tvGender) as TextView).text = ss[which]
                            mHouseHold.sex = (findViewById(R.id.tvGender) as TextView).text.toString()
                        }
                    }).create().show()
        }
        (findViewById(R.id.llNation) as LinearLayout).setOnClickListener {
            AlertDialog.Builder(this@HouseHoldInfoActivity)
                    .setItems(nations, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            (findViewById(R.id.tvNation) as TextView).text = nations[which]
                            // The label text is what gets sent, the same form that recognition and
                            // get() store.
                            mHouseHold.nation = nations[which]
                        }
                    }).create().show()
        }
        (findViewById(R.id.llBirthday) as LinearLayout).setOnClickListener {
            // Only the year is changed on the bounds, so the picker spans 1900 to 2050 on today's
            // month and day and opens on today.
            val maxDate = GregorianCalendar()
            val minDate = GregorianCalendar()
            val date = GregorianCalendar()
            maxDate.set(Calendar.YEAR, 2050)
            minDate.set(Calendar.YEAR, 1900)
            date.timeInMillis = System.currentTimeMillis()
            val dialog = DatePickerDialogHandler.newInstance(
                    this@HouseHoldInfoActivity, minDate, maxDate, date,
                    object: DatePickerDialogHandler.OnClickListener {
                        override fun onClick(dialog: DatePickerDialog?, year: Int, month: Int, dayOfMonth: Int): Unit {
                            // The picker's month is zero-based, so year 1990, month 0, day 5 gives
                            // "1990-01-05".
                            mHouseHold.birthday = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth)
                            (findViewById(R.id.tvBirthday) as TextView).text = mHouseHold.birthday
                        }
                    })
            dialog.show()
        }
        (findViewById(R.id.llCustomerType) as LinearLayout).setOnClickListener {
            AlertDialog.Builder(this@HouseHoldInfoActivity)
                    .setItems(customers, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            (findViewById(R.id.tvCustomerType) as TextView).text = customers[which]
                            // Same index + 1 coding as careType: the first entry, index 0, is sent
                            // as 1, matching the 1 to 5 list on Household.customerType.
                            mHouseHold.customerType = which + 1
                        }
                    }).create().show()
        }
        (findViewById(R.id.btnSave) as Button).setOnClickListener {
            // Name, phone and a care type are required in every case. careType stays -1 until it
            // is picked or loaded.
            if ((findViewById(R.id.etName) as EditText).text.toString().isEmpty() ||
                    mHouseHold.careType == -1 || (findViewById(R.id.etPhone) as EditText).text.toString().isEmpty()) {
                ToastUtils.showShort("请将信息填充完整")
                return@setOnClickListener
            }
            // 身份证信息为可选时，其余信息可以不完整
            if (mHouseHold.sex.isEmpty() || mHouseHold.nation.isEmpty() ||
                    mHouseHold.birthday.isEmpty() ||
                    (findViewById(R.id.etResidenceAddress) as EditText).text.toString().isEmpty() ||
                    (findViewById(R.id.etIDNumber) as EditText).text.toString().isEmpty() ||
                    mHouseHold.customerType == -1 || mHouseHold.isForeign == -1 || mHouseHold.roomId == -1) {
                // This parses as (mustIdCard ?: 1) == 1, so a missing flag counts as required. The
                // second group blocks saving unless the server sent a value other than 1.
                if (mHouseHold.mustIdCard ?: 1 == 1) {
                    ToastUtils.showShort("请将信息填充完整")
                    return@setOnClickListener
                }
            }
            // The format check runs even when the ID block is optional. An empty or wrong-length
            // number, such as 17 digits, always stops the save, and only valid 15- or 18-digit
            // card numbers pass.
            if (!RegexUtils.isIDCard18((findViewById(R.id.etIDNumber) as EditText).text.toString()) &&
                    !RegexUtils.isIDCard15((findViewById(R.id.etIDNumber) as EditText).text.toString())) {
                ToastUtils.showShort("请输入正确的身份证号码")
                return@setOnClickListener
            }
            val gson = Gson()
            // The body is a map serialized by Gson. Numeric codes are sent as strings, and
            // identityPeriod and issuingAuthority are always sent empty.
            val map = mutableMapOf<String, Any?>()
            map["birthday"] = mHouseHold.birthday
            map["idCardFront"] = ""
            map["identityCode"] = (findViewById(R.id.etIDNumber) as EditText).text.toString()
            map["identityPeriod"] = ""
            map["issuingAuthority"] = ""
            map["mobile"] = (findViewById(R.id.etPhone) as EditText).text.toString()
            map["name"] = (findViewById(R.id.etName) as EditText).text.toString()
            map["nation"] = mHouseHold.nation
            map["permanentAddress"] = (findViewById(R.id.etResidenceAddress) as EditText).text.toString()
            map["roomId"] = "${mHouseHold.roomId}"
            map["sex"] = mHouseHold.sex
            map["careType"] = "${mHouseHold.careType}"
            map["customerType"] = "${mHouseHold.customerType}"
            map["isForeign"] = "${mHouseHold.isForeign}"
            // Replaces the empty idCardFront set above with the recognized card image url, or with
            // empty text when no card was recognized in this screen.
            map["idCardFront"] = mHouseHold.idCardFront
            map["headerPic"] = url ?: ""
            // Sent as text, so a missing extra goes out as "-1".
            map["sourceHouseHoldId"] = "$sourceHouseHoldId"
            val json = gson.toJson(map)
            // Sent as a raw JSON body with an explicit UTF-8 content type.
            val form = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json)
            val dialog = DialogUtils.showProgressDialog(this, "请稍候")
            RetrofitHelper.service(DoorService::class.java)
                    .updateHousehold(houseHoldId, form)
                    .enqueue(object : Callback<ApiGeneral> {
                        override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                            dialog.dismiss()
                            TipsUtil.showFailure()

                            XLog.w("", t)
                        }

                        override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                            dialog.dismiss()
                            try {
                                // The server message, or a fixed fallback, is shown before the
                                // success check, so a failed reply also shows its message. A
                                // missing body throws and ends in the catch.
                                ToastUtils.showShort(response!!.body()!!.msg ?: "成功")
                                if (RetrofitHelper.isSuccess(response)) {
                                    // The broadcast uses HouseholdsActivity's simple class name as
                                    // its action, so a receiver must register that same string.
                                    // The screen closes only after the broadcast is sent.
                                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(HouseholdsActivity::class.java.simpleName))
                                    finish()
                                }
                            } catch (e: Exception) {
                                XLog.w("", e)
                                ToastUtils.showShort("发生错误,请稍后再试")
                            }
                        }
                    })

        }
        (findViewById(R.id.btnCancel) as Button).setOnClickListener { cancel() }
    }

    /**
     * 获取住户详情
     */
    private fun get() {
        // The dialog is shown before the request and dismissed in both callbacks.
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        RetrofitHelper.service(DoorService::class.java)
                .householdInfo(houseHoldId)
                .enqueue(object : Callback<ApiHouseholdInfo> {
                    override fun onFailure(call: Call<ApiHouseholdInfo>?, t: Throwable?) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiHouseholdInfo>?, response: Response<ApiHouseholdInfo>?) {
                        dialog.dismiss()
                        try {
                            // A missing body makes this !! throw, which the catch turns into the
                            // error toast with no fields filled.
                            val info = response!!.body()!!
                            if (RetrofitHelper.isSuccess(response)) {
                                (findViewById(R.id.etName) as EditText).setText(info?.info?.name)
                                (findViewById(R.id.etPhone) as EditText).setText(info?.info?.mobile)
                                // A careType of 0 or one above the list size makes care[it - 1]
                                // throw. That skips every later line, including mustIdCard. The
                                // same happens for isForeign outside 0..1 and customerType outside
                                // 1..5.
                                info?.info?.careType?.let {
                                    (findViewById(R.id.mTvCare) as TextView).text = care[it - 1]
                                    mHouseHold.careType = it
                                }
                                info?.info?.isForeign?.let {
                                    (findViewById(R.id.mTvForeignNationality) as TextView).text = foreignNationality[it]
                                    mHouseHold.isForeign = it
                                }
                                info?.info?.customerType?.let {
                                    (findViewById(R.id.tvCustomerType) as TextView).text = customers[it - 1]
                                    mHouseHold.customerType = it
                                }
                                (findViewById(R.id.tvGender) as TextView).text = info?.info?.sex
                                (findViewById(R.id.tvNation) as TextView).text = info?.info?.nation
                                (findViewById(R.id.tvBirthday) as TextView).text = info?.info?.birthday
                                (findViewById(R.id.etResidenceAddress) as EditText).setText(info?.info?.permanentAddress)
                                (findViewById(R.id.etIDNumber) as EditText).setText(info?.info?.identityCode)
                                (findViewById(R.id.mTvIsHeaderPic) as TextView).text = if (info?.info?.headerPic.isNullOrEmpty()) "点击上传" else "已上传"
                                // Each !! throws on a null field and ends in the catch. Text
                                // already set above stays visible, but later copies and the
                                // mustIdCard label are skipped.
                                mHouseHold.name = info?.info?.name!!
                                mHouseHold.mobile = info.info?.mobile!!
                                mHouseHold.sex = info.info?.sex!!
                                mHouseHold.nation = info.info?.nation!!
                                mHouseHold.birthday = info.info?.birthday!!
                                mHouseHold.permanentAddress = info.info?.permanentAddress!!
                                mHouseHold.identityCode = info.info?.identityCode!!
                                // roomId is only known from this load and is sent back unchanged
                                // on save.
                                mHouseHold.roomId = info.info?.roomId!!
                                // A null flag is kept as null. The label below, like the save
                                // check, treats null the same as 1.
                                mHouseHold.mustIdCard = info.info?.mustIdCard
                                (findViewById(R.id.tvIDCardInformation) as TextView).text = "身份证信息(" + (if (info.info?.mustIdCard ?: 1 == 1) "必填" else "可选") + ')'
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
    }

    /**
     * 识别身份证
     */
    fun identificationCard(url: String) {
        // Everything runs on the UI thread, so the upload callback can call this from any thread
        // and the progress dialog is created safely.
        runOnUiThread {

            val dialog = DialogUtils.showProgressDialog(this@HouseHoldInfoActivity, "正在识别...")
            val service = RetrofitHelper.service(UserService::class.java)
            // The server is given the url of the uploaded card image, not the image itself.
            service.detectidcard(url).enqueue(object : Callback<ApiDetectidcard> {
                // A failed request only closes the dialog and shows the failure tip. It is not
                // logged.
                override fun onFailure(call: Call<ApiDetectidcard>, t: Throwable) {
                    dialog.dismiss()
                    TipsUtil.showFailure()
                }
                override fun onResponse(call: Call<ApiDetectidcard>, response: Response<ApiDetectidcard>) {
                    runOnUiThread {
                        try {
                            dialog.dismiss()
                            // Only code 0 counts as success. Any other code closes the dialog
                            // without a message.
                            if (response?.body()?.code != null && response?.body()?.code == 0) {
                                val data = response.body()!!.data
                                // data is a JSON string. Its words_result object holds one object
                                // per card field, keyed by the label printed on the card, with the
                                // text under words. A missing field becomes empty.
                                val jobj = JSONObject(data)
                                val words_result = jobj.optJSONObject("words_result")
                                if (words_result == null) {
                                    ToastUtils.showShort("识别失败")
                                    return@runOnUiThread
                                }
                                XLog.d(words_result.toString())
                                val name = words_result?.optJSONObject("姓名")?.optString("words", "") ?: ""
                                val nation = words_result?.optJSONObject("民族")?.optString("words", "") ?: ""
                                val address = words_result?.optJSONObject("住址")?.optString("words", "") ?: ""
                                val number = words_result?.optJSONObject("公民身份号码")?.optString("words", "") ?: ""
                                val newbirthday = words_result?.optJSONObject("出生")?.optString("words", "") ?: ""
                                val gender = words_result?.optJSONObject("性别")?.optString("words", "") ?: ""
                                (findViewById(R.id.etName) as EditText).setText(name)
                                (findViewById(R.id.etIDNumber) as EditText).setText(number)
                                (findViewById(R.id.etResidenceAddress) as EditText).setText(address)
                                (findViewById(R.id.tvNation) as TextView).text = nation
                                // Recognized nation and gender go into mHouseHold as text,
                                // overwriting earlier picks. They are not checked against the
                                // picker lists.
                                mHouseHold.nation = nation
                                (findViewById(R.id.tvGender) as TextView).text = gender
                                mHouseHold.sex = gender
                                // The birth date comes as yyyyMMdd, so "19900115" becomes
                                // "1990-01-15". An unreadable date leaves it empty, to be picked
                                // by hand.
                                val date = TimeUtils.string2Date(newbirthday, SimpleDateFormat("yyyyMMdd"))
                                mHouseHold.birthday = date?.let { TimeUtils.date2String(it, SimpleDateFormat("yyyy-MM-dd")) } ?: ""
                                (findViewById(R.id.tvBirthday) as TextView).text = mHouseHold.birthday

                                (findViewById(R.id.llPhotoEntry) as LinearLayout).visibility = View.GONE    //隐藏拍照录入
                                (findViewById(R.id.llManualEntry) as LinearLayout).visibility = View.VISIBLE//显示手工录入
                                // Keeps the card image url so the next save sends it as
                                // idCardFront. The text fields filled above can still be edited
                                // before saving.
                                mHouseHold.idCardFront = url
                            }
                        } catch (e: Exception) {
                            // Parse errors are only logged. The dialog is already closed, and the
                            // form keeps whatever had been filled.
                            XLog.w("", e)
                        }
                    }
                }
            })
        }
    }

    /**
     * Asks the server to remove this household, passing both ids. On success it sends the same
     * broadcast and closes, like a successful save.
     */
    private fun cancel() {
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        RetrofitHelper.service(DoorService::class.java)
                .householdLeave(houseHoldId, sourceHouseHoldId)
                .enqueue(object : Callback<ApiGeneral> {
                    override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                        dialog.dismiss()
                        try {
                            // Same reply handling as save: the message is shown first, and only a
                            // successful reply broadcasts and finishes.
                            ToastUtils.showShort(response!!.body()!!.msg ?: "成功")
                            if (RetrofitHelper.isSuccess(response)) {
                                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(HouseholdsActivity::class.java.simpleName))
                                finish()
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
    }

    /**
     * Holds the form state gathered from picker taps, the loaded record and recognition results.
     * Save sends its codes, sex, nation, birthday, roomId and idCardFront, but reads name, phone,
     * address and ID number from the text fields.
     */
    class Household {
        /**
         * Set only by get(). Before the load completes it is 0.
         */
        var roomId: Int = 0
        /**
         * -1 until picked or loaded, otherwise the care index + 1.
         */
        var careType: Int = -1
        var customerType: Int = -1 //   客人类型 1.业主2.家人3代理人4租客5临时客人
        var name: String = ""//	姓名
        var mobile: String = ""//	手机号码
        var sex: String = ""//	性别
        var nation: String = ""//	民族
        var identityCode: String = ""//	证件号码
        var issuingAuthority: String = ""
        var birthday: String = ""//	出生日期
        var identityPeriod: String = ""//	有效期
        var permanentAddress: String = ""//	永久地址
        var idCardFront: String = ""//	证件正面图
        /**
         * -1 until picked or loaded, otherwise 0 or 1.
         */
        var isForeign: Int = -1//	是否是外国人
        /**
         * Null is treated as 1, which makes the ID card fields required.
         */
        var mustIdCard: Int? = null
    }
}
