/*
 * Collects a resident's identity and contact details for one chosen room and submits them as a
 * check-in application. The launcher passes estate, alley, building and room parcelables, and
 * onCreate copies their ids and names into an ApplicationInformation holder; the dialog pickers
 * and ID-card recognition then fill more of that holder as the user works. A picked photo is
 * uploaded, the URL returned is sent to recognition, and the recognized fields fill the
 * manual-entry form. Submit validates the form, builds a JSON body from the views and the holder,
 * posts it, and on success broadcasts a finish action and closes the screen.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.view.View
import com.brivaria.client.Constants
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiAlleyList
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.entity.ApiDetectidcard
import com.brivaria.client.retrofit.entity.ApiEstateList
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiRoomList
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
import kotlinx.android.synthetic.main.activity_application_information.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.LinkedHashMap
import retrofit2.Callback

class ApplicationInformationActivity : BaseActivity() {
    companion object {
        /**
         * Puts the four selections as extras under the keys onCreate reads back. The parameters
         * accept null, but onCreate asserts each extra with !!, so passing null for any of them
         * crashes the new activity on creation.
         */
        fun start(context: Context,
                  estateId: ApiEstateList.Page.Estate?,
                  alleyId: ApiAlleyList.Page.Alley?,
                  buildingId: ApiBuildingList.Page.Building?,
                  room: ApiRoomList.Page.Room?) {
            val intent = Intent(context, ApplicationInformationActivity::class.java)
            intent.putExtra("estateId", estateId)
            intent.putExtra("alleyId", alleyId)
            intent.putExtra("buildingId", buildingId)
            intent.putExtra("room", room)
            context.startActivity(intent)
        }
    }

    /**
     * Assigned once in onCreate from the intent extras; reading any of these before that throws,
     * since they are lateinit.
     */
    lateinit var estate: ApiEstateList.Page.Estate
    lateinit var alley: ApiAlleyList.Page.Alley
    lateinit var building: ApiBuildingList.Page.Building
    lateinit var room: ApiRoomList.Page.Room

    /**
     * Holds values chosen in dialogs or recognized from the card. Text typed into the edit fields
     * is not copied here; submit reads those views directly.
     */
    var applicationInformation = ApplicationInformation()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_application_information)
        // Each extra is asserted non-null, so a missing or null extra ends the activity with an
        // exception here.
        estate = intent.getParcelableExtra<ApiEstateList.Page.Estate>("estateId")!!
        alley = intent.getParcelableExtra<ApiAlleyList.Page.Alley>("alleyId")!!
        building = intent.getParcelableExtra<ApiBuildingList.Page.Building>("buildingId")!!
        room = intent.getParcelableExtra<ApiRoomList.Page.Room>("room")!!
        initToolbar("填写信息")
        // The ids are asserted non-null as well. The names go through toString, so a null name is
        // stored as the text "null" rather than failing.
        applicationInformation.run {
            estateId = estate.estateId!!
            alleyId = alley.alleyId!!
            buildingId = building.buildingId!!
            roomId = room.roomId!!
            estateName = estate.estateName.toString()
            alleyName = alley.alleyName.toString()
            buildingName = building.buildingName.toString()
            roomNumber = room.roomNumber.toString()
        }
        initView()
    }

    /**
     * Created on the first tap and reused afterwards, so its listener is attached only once.
     */
    var entryModePw: EntryModePw? = null
    private fun initView() {
        // Photo entry is the panel shown when the screen opens.
        llPhotoEntry.visibility = View.VISIBLE
        llManualEntry.visibility = View.GONE
        // A null mustIdCard counts as 1, so identity information is labelled required unless the
        // estate sets some other value; the same null-as-1 rule gates validation at submit.
        tvIdentityInformation.text = "身份信息(" + (if ((estate.mustIdCard ?: 1) == 1) "必填" else "可选") + ")"
        llSelectTheInputMethod.setOnClickListener {
            if (entryModePw == null) {
                entryModePw = EntryModePw(this)
                entryModePw?.mListen = {
                    when (it) {
                        "manualEntry" -> {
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

        // Opens the Album picker in single-choice mode with the camera allowed, so the user can
        // shoot or pick an ID-card photo.
        llAddPhotos.setOnClickListener {
            Album.image(this)
                    .singleChoice()
                    .camera(true)
                    .columnCount(3)
                    .onResult { result ->
                        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
                        // Every picked file is uploaded on its own, and each upload's callback
                        // dismisses the same progress dialog.
                        result.forEach {
                            // identificationCard posts its work to the UI thread, so it can be
                            // called from this callback whichever thread it runs on.
                            RetrofitHelper.uploadFile(File(it.path), object : okhttp3.Callback {
                                override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                                    dialog.dismiss()
                                    TipsUtil.showFailure()
                                    XLog.w("", e)
                                }

                                override fun onResponse(call: okhttp3.Call?, response: okhttp3.Response?) {
                                    dialog.dismiss()
                                    try {
                                        val body = response!!.body()!!.string()
                                        // A missing or empty "url" skips recognition without any
                                        // message; a null response or body, or a body that is not
                                        // JSON, is caught below and shown as the generic error
                                        // toast.
                                        val url = JSONObject(body).optString("url", "")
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
                    .onCancel {}
                    .start()
        }

        llGender.setOnClickListener {
            val ss = arrayOf("男", "女")
            AlertDialog.Builder(this)
                    .setItems(ss) { _, i ->
                        tvGender.text = ss[i]
                        // The chosen label text itself is stored as sex, the same kind of value
                        // card recognition writes.
                        applicationInformation.sex = tvGender.text.toString()
                    }.create().show()
        }

        llNation.setOnClickListener {
            // The chosen string is stored verbatim as nation, matching the raw text that
            // recognition writes.
            val ss = arrayOf("汉族", "蒙古族", "回族", "藏族", "维吾尔族", "苗族", "彝族", "壮族", "布依族", "朝鲜族", "满族", "侗族", "瑶族", "白族", "土家族", "哈尼族",
                    "哈萨克族", "傣族", "黎族", "傈僳族", "佤族", "畲族", "高山族", "拉祜族", "水族", "东乡族", "纳西族", "景颇族", "柯尔克孜族", "土族", "达斡尔族", "仫佬族",
                    "羌族", "布朗族", "撒拉族", "毛难族", "仡佬族", "锡伯族", "阿昌族", "普米族", "塔吉克族", "怒族", "乌孜别克族", "俄罗斯族", "鄂温克族", "崩龙族", "保安族",
                    "裕固族", "京族", "塔塔尔族", "独龙族", "鄂伦春族", "赫哲族", "门巴族", "珞巴族", "基诺族")
            AlertDialog.Builder(this)
                    .setItems(ss) { _, i ->
                        tvNation.text = ss[i]
                        applicationInformation.nation = ss[i]
                    }.create().show()
        }

        llBirthday.setOnClickListener {
            // Only the year is changed on start and end, so the range runs from 1900 to 2050 on
            // today's month and day, and the dialog opens on the current date.
            val start = GregorianCalendar()
            val end = GregorianCalendar()
            val current = GregorianCalendar()
            end.set(Calendar.YEAR, 2050)
            start.set(Calendar.YEAR, 1900)
            current.timeInMillis = System.currentTimeMillis()
            DatePickerDialogHandler.newInstance(this, start, end, current) { _, year: Int, month: Int, day: Int ->
                applicationInformation.birthday = String.format("%d-%02d-%02d", year, month + 1, day)
                tvBirthday.text = applicationInformation.birthday
            }.show()
        }


        llCustomerType.setOnClickListener {
            // customerType is the list index plus one, so the fourth entry gives 4. If nothing is
            // picked it stays -1 and is sent as "-1".
            val ss = arrayOf("业主", "家人", "代理人", "租客", "临时客人")
            AlertDialog.Builder(this)
                    .setItems(ss) { _, i ->
                        tvCustomerType.text = ss[i]
                        applicationInformation.customerType = i + 1
                    }.create().show()
        }

        btnSubmit.setOnClickListener {
            run {
                // Name and phone are required for every estate.
                if (etName.text.toString().isEmpty() || etPhone.text.toString().isEmpty()) {
                    ToastUtils.showShort("请将信息填充完整")
                    return@setOnClickListener
                }
                // These identity fields block submission only when the estate requires an ID card,
                // meaning mustIdCard is null or 1; otherwise empty values are sent as they are.
                if (applicationInformation.sex.isEmpty() ||
                        applicationInformation.nation.isEmpty() ||
                        applicationInformation.birthday.isEmpty() ||
                        etResidenceAddress.text.toString().isEmpty() ||
                        etIDNumber.text.toString().isEmpty()) {
                    if ((estate.mustIdCard ?: 1) == 1) {
                        ToastUtils.showShort("请将信息填充完整")
                        return@setOnClickListener
                    }
                }
                // Accepts either the 18-character or the 15-digit ID format. A number matching
                // neither, including an empty one, blocks submission only when the ID card is
                // required.
                if (!RegexUtils.isIDCard18(etIDNumber.text.toString()) && !RegexUtils.isIDCard15(etIDNumber.text.toString())) {
                    if ((estate.mustIdCard ?: 1) == 1) {
                        ToastUtils.showShort("请输入正确的身份证号码")
                        return@setOnClickListener
                    }
                }

                val gson = Gson()
                // LinkedHashMap keeps insertion order, so the JSON object's keys come out in the
                // order they are put here.
                val linkedHashMap = LinkedHashMap<String, String>()
                linkedHashMap["birthday"] = applicationInformation.birthday
                linkedHashMap["customerType"] = applicationInformation.customerType.toString()
                // idCardFront, identityPeriod and issuingAuthority are always sent as empty
                // strings.
                linkedHashMap["idCardFront"] = ""
                // When no ID number was entered, the phone number is sent as identityCode instead.
                linkedHashMap["identityCode"] = etIDNumber.text.toString().ifEmpty { etPhone.text.toString() }
                linkedHashMap["identityPeriod"] = ""
                linkedHashMap["issuingAuthority"] = ""
                linkedHashMap["mobile"] = etPhone.text.toString()
                linkedHashMap["name"] = etName.text.toString()
                linkedHashMap["nation"] = applicationInformation.nation
                linkedHashMap["permanentAddress"] = etResidenceAddress.text.toString()
                linkedHashMap["roomId"] = applicationInformation.roomId.toString()
                linkedHashMap["sex"] = applicationInformation.sex
                val jsonString = gson.toJson(linkedHashMap)
                // Gson turns the string map into a flat JSON object, which is sent as the request
                // body with a JSON content type.
                val params = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), jsonString)

                val dialog = DialogUtils.showProgressDialog(this, "请稍候")
                RetrofitHelper.service(DoorService::class.java).apply(params).enqueue(object : Callback<ApiGeneral> {
                    override fun onFailure(call: retrofit2.Call<ApiGeneral>?, t: Throwable?) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    // Runs through Retrofit's callback, and the dialog is dismissed before the
                    // body is inspected so it closes on every outcome.
                    override fun onResponse(call: retrofit2.Call<ApiGeneral>?, response: retrofit2.Response<ApiGeneral>?) {
                        dialog.dismiss()
                        try {
                            // A null response or body throws here and is caught below, showing the
                            // generic error toast.
                            response!!.body()!!.run {
                                // The server message is shown whether or not the call succeeded;
                                // the success text appears only when msg is null.
                                ToastUtils.showShort(msg ?: "申请成功")
                                if (RetrofitHelper.isSuccess(response)) {
                                    // The broadcast action is ApplyCheckInActivity's simple class
                                    // name, so a receiver registered locally under that action
                                    // gets ACTION_FINISH; this screen then closes itself.
                                    val intent = Intent(ApplyCheckInActivity::class.java.simpleName)
                                    intent.putExtra("ACTION", Constants.ACTION.ACTION_FINISH)
                                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                                    finish()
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
    }

    /**
     * Sends an uploaded image URL to the ID-card recognition service and fills the form from the
     * result. The work is wrapped in runOnUiThread because the upload callback that calls it
     * touches views and shows a dialog.
     */
    private fun identificationCard(url: String) {
        runOnUiThread {
            val dialog = DialogUtils.showProgressDialog(this, "正在识别...")
            RetrofitHelper.service(UserService::class.java).detectidcard(url).enqueue(object : Callback<ApiDetectidcard> {
                override fun onResponse(call: retrofit2.Call<ApiDetectidcard>?, response: retrofit2.Response<ApiDetectidcard>?) {
                    runOnUiThread {
                        try {
                            dialog.dismiss()
                            // Only code 0 is handled; any other code, or a null body, just
                            // dismisses the dialog with no message.
                            val code = response?.body()?.code
                            if (code == 0) {
                                // data is a JSON string whose words_result object holds one entry
                                // per card field, keyed by the card's field labels, each carrying
                                // its text under "words".
                                val wordsResult = JSONObject(response?.body()!!.data).optJSONObject("words_result")
                                if (wordsResult == null) {
                                    ToastUtils.showShort("识别失败")
                                    return@runOnUiThread
                                }
                                XLog.d(wordsResult.toString())
                                // A field missing from the result becomes an empty string, so one
                                // unread field does not stop the others from filling in.
                                val name = wordsResult.optJSONObject("姓名")?.optString("words") ?: ""
                                val nation = wordsResult.optJSONObject("民族")?.optString("words") ?: ""
                                val address = wordsResult.optJSONObject("住址")?.optString("words") ?: ""
                                val iDNumber = wordsResult.optJSONObject("公民身份号码")?.optString("words") ?: ""
                                val birthday = wordsResult.optJSONObject("出生")?.optString("words") ?: ""
                                val gender = wordsResult.optJSONObject("性别")?.optString("words") ?: ""


                                etName.setText(name)
                                etIDNumber.setText(iDNumber)
                                etResidenceAddress.setText(address)
                                // Nation and sex are written both to the views and to the holder,
                                // because submit reads them from the holder, while name, ID number
                                // and address are only set in edit fields that submit reads
                                // directly.
                                tvNation.text = nation
                                applicationInformation.nation = nation
                                tvGender.text = gender
                                applicationInformation.sex = gender
                                // The card gives the birth date as yyyyMMdd. For example,
                                // "19900105" becomes "1990-01-05", the same format the date picker
                                // produces.
                                // An unreadable date leaves the birthday empty, to be picked by hand.
                                applicationInformation.birthday = TimeUtils.string2Date(birthday, SimpleDateFormat("yyyyMMdd"))?.let { TimeUtils.date2String(it, SimpleDateFormat("yyyy-MM-dd")) } ?: ""
                                tvBirthday.text = applicationInformation.birthday

                                // Switching to the manual-entry panel shows the filled fields so
                                // they can be checked and edited before submit.
                                llPhotoEntry.visibility = View.GONE
                                llManualEntry.visibility = View.VISIBLE

                                // Marks the data as coming from card recognition; manual picks
                                // never reset it.
                                applicationInformation.importType = 1
                            }
                        } catch (e: Exception) {
                            // Any parsing error, including a data string that is not JSON, is only
                            // logged, leaving the form as it was.
                            XLog.w("", e)
                        }
                    }
                }

                // A failed recognition call dismisses the dialog and shows the shared failure tip,
                // leaving the form untouched.
                override fun onFailure(call: retrofit2.Call<ApiDetectidcard>?, t: Throwable?) {
                    dialog.dismiss()
                    TipsUtil.showFailure()
                }
            })
        }
    }

    /**
     * Plain mutable holder of the application. Submit reads birthday, customerType, nation, roomId
     * and sex from it and takes the typed values from the views instead.
     */
    class ApplicationInformation {
        var estateId = 0 // 小区ID
        var alleyId = 0 // 巷ID
        var buildingId = 0 // 栋ID
        var roomId = 0 // 房间ID
        var estateName = "" // 小区名称
        var alleyName = "" // 巷名称
        var buildingName = "" // 栋名称
        var roomNumber = "" // 房间名称
        var customerType = -1 // 顾客类型（1：业主；2：家人；3：代理人；4：租客；5：临时客人）
        var importType = 0 // 录入类型(0: 手工录入 1: 拍照录入)
        var name = "" // 姓名
        var sex = "" // 性别(男: 男 女: 女)
        var nation = "" // 民族
        var identityCode = "" // 身份证号码
        var birthday = "" // 出生
        var issuingAuthority = "" // 签发机关
        var identityPeriod = "" // 有效期限
        var createDate = "" // 签发日期
        var permanentAddress = "" // 居住地址
        var mobile = "" // 手机号
    }
}
