/*
 * Collects one household member's details for a room and posts them as JSON to the door service's
 * saveHousehold call. Details come either from hand entry or from an ID-card photo: the photo is
 * uploaded, its returned URL is sent to the ID-card recognition call, and the recognised fields
 * fill the form. Picker choices and recognition results build up in the shared mHouseHold object.
 * Free-text fields are read straight from their views at submit time. On a successful save a local
 * broadcast is sent and the screen finishes.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.app.AlertDialog
import android.view.View
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiDetectidcard
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DatePickerDialogHandler
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.widgets.pw.EntryModePw
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.yanzhenjie.album.Album
import kotlinx.android.synthetic.main.activity_add_householdrmation.*
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.LinkedHashMap
import org.json.JSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.MediaType
import okhttp3.RequestBody

class AddHouseholdActivity: BaseActivity() {
    /**
     * Created on the first tap of the input-method row and then reused, so its listener is
     * attached only once.
     */
    var entryModePw: EntryModePw? = null
    /**
     * Shared form state. Its -1 values mean "not chosen yet", and the submit check relies on that.
     */
    var mHouseHold: Household = Household()

    companion object {
        // Both extras are read back in onCreate under these exact keys, so callers must use this
        // method or the same key names.
        fun start(context: Context, roomId: Int, sourceHouseHoldId: Int) {
            val intent = Intent(context, AddHouseholdActivity::class.java)
            intent.putExtra("roomId", roomId)
            intent.putExtra("sourceHouseHoldId", sourceHouseHoldId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_householdrmation)
        initToolbar("添加住户")
        // A missing extra falls back to -1, which the submit check rejects, so a save can't be
        // made without a room.
        mHouseHold.roomId = intent.getIntExtra("roomId", -1)
        // A missing source id stays -1 and is still sent as "-1" in the request.
        mHouseHold.sourceHouseHoldId = intent.getIntExtra("sourceHouseHoldId", -1)
        initView()
    }

    private fun initView() {
        //拍照
        llPhotoEntry.visibility = View.VISIBLE
        llManualEntry.visibility = View.GONE

        //选择录入方式
        llSelectTheInputMethod.setOnClickListener {
            if (entryModePw == null) {
                entryModePw = EntryModePw(this)
                // Only the keys "manualEntry" and "photoEntry" change the view; any other value
                // from the popup is ignored.
                entryModePw?.mListen = {
                    when (it) {
                        "manualEntry" ->{
                            llPhotoEntry.visibility = View.GONE
                            llManualEntry.visibility = View.VISIBLE
                            tvSelectTheInputMethod.text = "手工录入"
                        }
                        "photoEntry" -> {
                            llPhotoEntry.visibility = View.VISIBLE
                            llManualEntry.visibility = View.GONE
                            tvSelectTheInputMethod.text = "拍照录入"
                        }
                    }
                }
            }
            entryModePw?.showPopupWindow(llSelectTheInputMethod)
        }

        //拍照上传
        llAddPhotos.setOnClickListener {
            Album.image(this)
                    .singleChoice()
                    .camera(true)
                    .columnCount(3)
                    .onResult { result ->
                        val dialog = DialogUtils.showProgressDialog(this, "请稍候" )
                        // singleChoice normally yields one image, but each result item is uploaded
                        // with its own callback, and every callback dismisses the same progress
                        // dialog.
                        for (item in  result){
                            val path = item.path
                            // OkHttp runs these callbacks on a background thread, which is why
                            // identificationCard switches to the UI thread itself.
                            RetrofitHelper.uploadFile(File(path), object : Callback{
                                override fun onFailure(call: Call, e: IOException) {
                                    dialog.dismiss()
                                    TipsUtil.showFailure()
                                    XLog.w("", e)
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    dialog.dismiss()
                                    try {
                                        // A null body throws here, and the catch below turns it
                                        // into an error toast.
                                        val msg = response.body()!!.string()
                                        // A response without a "url" key yields "", so recognition
                                        // is skipped and no message is shown.
                                        val url = JSONObject(msg).optString("url", "")
                                        if (url.isNotEmpty()) {
                                            identificationCard(url)
                                        }
                                    } catch (e: Exception) {
                                        XLog.w("", e)
                                        ToastUtils.showShort("发生错误,请稍后再试")
                                    }
                                }
                            })
                        }
                    }
                    .onCancel {  }
                    .start()
        }

        mLlCare.setOnClickListener {
                    val care =  arrayOf("普通", "伤残人士", "孤寡老人", "老上访户", "老干部", "留守儿童", "五保户", "其他")
            AlertDialog.Builder(this).setItems(care) { dialog, which ->
                mTvCare.text = care[which]
                // Codes run from 1 to 8, one more than the list index; for example "老干部" at index
                // 4 is stored as 5.
                mHouseHold.careType = which + 1
            }.create().show()
        }

        mLlForeignNationality.setOnClickListener {
            val strings = arrayOf("否","是")
            AlertDialog.Builder(this).setItems(strings) { dialog, which ->
                mTvForeignNationality.text = strings[which]
                // The index is stored directly, so "否" gives 0 and "是" gives 1; -1 remains until a
                // choice is made.
                mHouseHold.isForeign = which
            }.create().show()
        }

        //性别
        llGender.setOnClickListener{
            val strings = arrayOf("男", "女")
            AlertDialog.Builder(this).setItems(strings) { dialog, which ->
                tvGender.text = strings[which]
                // Sex is stored as the displayed label, the same form the ID-card recognition
                // writes.
                mHouseHold.sex = tvGender.text.toString()
            }.create().show()
        }
        //民族
        llNation.setOnClickListener {
            val strings =
                        arrayOf("汉族", "蒙古族", "回族", "藏族", "维吾尔族", "苗族", "彝族", "壮族", "布依族", "朝鲜族", "满族", "侗族", "瑶族", "白族", "土家族", "哈尼族", "哈萨克族", "傣族", "黎族", "傈僳族", "佤族", "畲族", "高山族", "拉祜族", "水族", "东乡族", "纳西族", "景颇族", "柯尔克孜族", "土族", "达斡尔族", "仫佬族", "羌族", "布朗族", "撒拉族", "毛难族", "仡佬族", "锡伯族", "阿昌族", "普米族", "塔吉克族", "怒族", "乌孜别克族", "俄罗斯族", "鄂温克族", "崩龙族", "保安族", "裕固族", "京族", "塔塔尔族", "独龙族", "鄂伦春族", "赫哲族", "门巴族", "珞巴族", "基诺族")
            AlertDialog.Builder(this).setItems(strings){dialog, which ->
                tvNation.text = strings[which]
                // Nation is stored as its name text rather than an index, matching what
                // recognition fills in.
                mHouseHold.nation = strings[which]
            }.create().show()
        }
        //生日
        llBirthday.setOnClickListener {

            // Only the year is changed on these calendars, so the range runs from today's month
            // and day in 1900 to the same date in 2050. The initial selection is today.
            val minDate = GregorianCalendar()
            val maxDate = GregorianCalendar()
            val selectedDate = GregorianCalendar()
            maxDate.set(Calendar.YEAR, 2050)
            minDate.set(Calendar.YEAR, 1900)
            selectedDate.timeInMillis = System.currentTimeMillis()
            DatePickerDialogHandler.newInstance(this, minDate, maxDate, selectedDate) { view, year, monthOfYear, dayOfMonth ->
                mHouseHold.birthday = "%d-%02d-%02d".format(year, monthOfYear + 1, dayOfMonth)
                tvBirthday.text = mHouseHold.birthday
            }.show()
        }

        //客户类别
        llCustomerType.setOnClickListener {
            val strings = arrayOf("业主","家人","代理人","租客","临时客人")
            AlertDialog.Builder(this).setItems(strings) { dialog, which ->
                tvCustomerType.text = strings[which]
                // Codes run from 1 to 5; for example "租客" at index 3 is stored as 4.
                mHouseHold.customerType = which + 1
            }.create().show()
        }

        //提交
        btnSubmit.setOnClickListener {
            // Text inputs are checked from their views and picker choices from mHouseHold, where
            // -1 marks an untouched picker or a missing room.
            if (etName.text.toString().isEmpty()
                    ||etPhone.text.toString().isEmpty()
                    ||mHouseHold.sex.isEmpty()
                    ||mHouseHold.nation.isEmpty()
                    ||mHouseHold.birthday.isEmpty()
                    ||etResidenceAddress.text.toString().isEmpty()
                    ||etIDNumber.text.toString().isEmpty()
                    ||mHouseHold.careType == -1
                    ||mHouseHold.customerType == -1
                    ||mHouseHold.isForeign == -1
                    ||mHouseHold.roomId == -1){
                ToastUtils.showShort("请将信息填充完整")
                return@setOnClickListener
            }

            // The number passes if it matches either the 18-digit or the 15-digit ID card pattern.
            if (!RegexUtils.isIDCard18(etIDNumber.text.toString()) && !RegexUtils.isIDCard15(etIDNumber.text.toString())) {
                ToastUtils.showShort("请输入正确的身份证号码")
                return@setOnClickListener
            }

            val gson = Gson()
            // LinkedHashMap keeps insertion order, so the JSON keys come out in this order. Every
            // value is a string, so numbers are sent quoted, such as "5".
            val params = LinkedHashMap<String, String>()
            params["birthday"] = mHouseHold.birthday
            // This key is assigned again further down. The later value replaces this one, and the
            // key keeps its place in the order.
            params["idCardFront"] = ""
            params["identityCode"] = etIDNumber.text.toString()
            // identityPeriod and issuingAuthority are set to empty strings here on every submit.
            params["identityPeriod"] = ""
            params["issuingAuthority"] = ""
            params["mobile"] = etPhone.text.toString()
            params["name"] = etName.text.toString()
            params["nation"] = mHouseHold.nation
            params["permanentAddress"] = etResidenceAddress.text.toString()
            params["roomId"] = mHouseHold.roomId.toString()
            params["sex"] = mHouseHold.sex
            params["careType"] = mHouseHold.careType.toString()
            params["customerType"] = mHouseHold.customerType.toString()
            params["isForeign"] = mHouseHold.isForeign.toString()
            // Holds the uploaded photo URL after a successful recognition, otherwise "".
            params["idCardFront"] = mHouseHold.idCardFront
            params["sourceHouseHoldId"] = mHouseHold.sourceHouseHoldId.toString()
            val toJson = gson.toJson(params)

            val body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), toJson)
            val dialog = DialogUtils.showProgressDialog(this, "请稍候" )
            val doorService = RetrofitHelper.service(DoorService::class.java)
            doorService.saveHousehold(body).enqueue(object : retrofit2.Callback<ApiGeneral> {
                override fun onFailure(call: retrofit2.Call<ApiGeneral>?, t: Throwable?) {
                    dialog.dismiss()
                    TipsUtil.showFailure()
                    XLog.w("", t)
                }

                override fun onResponse(call: retrofit2.Call<ApiGeneral>?, response: retrofit2.Response<ApiGeneral>?) {
                    dialog.dismiss()
                    try {
                        // Shows the server's message, or "成功" when it is null. A null response or
                        // body throws into the catch.
                        ToastUtils.showShort(response!!.body()!!.msg ?: "成功")
                        if (RetrofitHelper.isSuccess(response)) {
                            // The broadcast action is the plain class name string, so a receiver
                            // must be registered for exactly that action.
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
    }


    /**
     * 身份证号识别
     */
    fun identificationCard(url: String?) = runOnUiThread {

        // Runs on the UI thread because it is called from the OkHttp upload callback and must
        // create a dialog.
        val dialog = DialogUtils.showProgressDialog(this, "正在识别...")

        val userService = RetrofitHelper.service(UserService::class.java)
        // The upload callback only calls this with a non-empty URL, so the non-null assertion
        // holds on that path.
        userService.detectidcard(url!!).enqueue(object : retrofit2.Callback<ApiDetectidcard> {
            override fun onFailure(call: retrofit2.Call<ApiDetectidcard>?, t: Throwable?) {
                dialog.dismiss()
                TipsUtil.showFailure()
            }

            // Wrapped again so that the view updates below happen on the UI thread.
            override fun onResponse(call: retrofit2.Call<ApiDetectidcard>?, response: retrofit2.Response<ApiDetectidcard>?) = runOnUiThread {
                try {
                    dialog.dismiss()

                    // Only code 0 fills the form. Other codes and null bodies just close the
                    // dialog without a message.
                    if (response?.body()?.code == 0) {

                        // data is a JSON string whose "words_result" object is keyed by the
                        // Chinese card labels, each holding a "words" value.
                        val data = response.body()!!.data
                        val wordsResult = JSONObject(data).optJSONObject("words_result")

                        if (wordsResult == null) {
                            ToastUtils.showShort("识别失败")
                            return@runOnUiThread
                        }
                        XLog.d(wordsResult.toString())

                        // Any label missing from the result leaves its field empty, so the submit
                        // check then asks for it.
                        val name = wordsResult.optJSONObject("姓名")?.optString("words") ?:""
                        val nation = wordsResult.optJSONObject("民族")?.optString("words") ?:""
                        val address = wordsResult.optJSONObject("住址")?.optString("words") ?:""
                        val identityCode = wordsResult.optJSONObject("公民身份号码")?.optString("words") ?:""
                        val birthday = wordsResult.optJSONObject("出生")?.optString("words") ?:""
                        val sex = wordsResult.optJSONObject("性别")?.optString("words") ?:""

                        etName.setText(name)
                        etIDNumber.setText(identityCode)
                        etResidenceAddress.setText(address)

                        tvNation.text = nation
                        mHouseHold.nation= nation

                        tvGender.text = sex
                        mHouseHold.sex = sex

                        // The card's birth field is read as "yyyyMMdd" and stored as "yyyy-MM-dd",
                        // e.g. "19900105" becomes "1990-01-05", the same format the date picker
                        // produces. An unreadable date leaves it empty, to be picked by hand.
                        val date = TimeUtils.string2Date(birthday, SimpleDateFormat("yyyyMMdd"))
                        val formattedBirthday = date?.let { TimeUtils.date2String(it, SimpleDateFormat("yyyy-MM-dd")) } ?: ""
                        mHouseHold.birthday = formattedBirthday
                        tvBirthday.text = mHouseHold.birthday

                        // Switches to the manual panel so the recognised values can be checked and
                        // completed before submitting.
                        llPhotoEntry.visibility = View.GONE
                        llManualEntry.visibility = View.VISIBLE

                        // Kept so that submit sends the card image URL as idCardFront.
                        mHouseHold.idCardFront = url
                    }

                } catch (e: Exception) {
                    // Parse or view errors are only logged, and no toast is shown.
                    XLog.w("", e)
                }
            }
        })
    }



    /**
     * Plain holder for form values. Empty strings and -1 mark fields that have not been filled.
     */
    class Household{
        var name = ""
        var sex = ""
        var nation = ""
        var birthday = ""
        var identityCode = ""
        var idCardFront = ""
        /**
         * Starts at 0 but is always replaced in onCreate by the intent extra or -1.
         */
        var roomId = 0
        var identityPeriod = ""
        var issuingAuthority = ""
        var permanentAddress = ""
        var mobile = ""
        var customerType = -1
        var isForeign = -1
        var careType = -1
        var sourceHouseHoldId = -1
    }
}
