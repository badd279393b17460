/*
 * Grants door access for the device whose uuid arrives in the launching intent. Picking a date
 * stores its millisecond value in time. Submitting requires that value, calls DoorService.auth
 * with the uuid and time behind a progress dialog, and on success opens a share chooser with a
 * link built from BASE_URL plus the returned url.
 */
package com.brivaria.client.activity

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiAuthURL
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.DatePickerDialogHandler
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import kotlinx.android.synthetic.main.activity_auth_opne_door.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * 授权开门
 */
class AuthOpenDoorActivity : BaseActivity() {

    /**
     * Filled in onCreate from the "deviceUuid" extra written by start.
     */
    var deviceUuid: String=""

    companion object {
        fun start(context: Context, deviceUuid: String) {
            val intent = Intent(context, AuthOpenDoorActivity::class.java)
            intent.putExtra("deviceUuid", deviceUuid)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_opne_door)
        deviceUuid=intent.getStringExtra("deviceUuid")
        initToolbar("授权开门")
        btnSubmit.setOnClickListener {
            // 0L means no date has been picked, since only the date dialog sets time.
            if(0L==time) {
                ToastUtils.showShort("请选择时间")
                return@setOnClickListener
            }
            // The dialog is dismissed in both callbacks.
            var dialog=DialogUtils.showProgressDialog(this,"请稍候")
            RetrofitHelper.service(DoorService::class.java).auth(deviceUuid,time)
                .enqueue(object : Callback<ApiAuthURL> {
                    override fun onFailure(call: Call<ApiAuthURL>?, t: Throwable?) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }
                    override fun onResponse(
                        call: Call<ApiAuthURL>?,
                        response: Response<ApiAuthURL>?
                    ) {
                        dialog.dismiss()
                        // Any exception, including the !! on a null response or body, ends in the
                        // error toast. When isSuccess returns false, this block itself shows
                        // nothing.
                        try {
                            if(RetrofitHelper.isSuccess(response!!)) {
                                ToastUtils.showShort("授权成功")
                                var intent =  Intent(Intent.ACTION_SEND)
                                intent.type = "text/plain"
                                // The shared text joins BASE_URL and the returned url with no
                                // separator added.
                                intent.putExtra(Intent.EXTRA_TEXT,RetrofitHelper.BASE_URL+response.body()!!.url)
                                startActivity(Intent.createChooser(intent,"授权开门"))
                            }
                        }catch (ex :Exception){
                            XLog.w("", ex)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }


                    }
                })
        }
        mLLTime.setOnClickListener {
            // The picker range keeps today's month and day but spans years 1900 to 2050, and opens
            // on today.
            val maxDate = GregorianCalendar()
            val minDate = GregorianCalendar()
            var selectedDate: Calendar =GregorianCalendar()
            maxDate.set(Calendar.YEAR, 2050)
            minDate.set(Calendar.YEAR, 1900)
            selectedDate.timeInMillis = System.currentTimeMillis()
            var dialog=DatePickerDialogHandler.newInstance(this, minDate, maxDate, selectedDate, object :DatePickerDialogHandler.OnClickListener{
                override fun onClick(dialog: DatePickerDialog?, year: Int, month: Int, day: Int) {
                    // The picker's month is zero-based, so month 0 with day 5 is written as
                    // "-01-05".
                    val str = String.format("%04d-%02d-%02d", year, month + 1, day)
                    mTvTime.text = str
                    // Parsing the formatted text gives the milliseconds at the start of that day
                    // in the device's default time zone.
                    time=format.parse(str).time
                }
            })
            dialog.show()
        }
    }
    /**
     * Built from a pattern only, so it uses the default locale and time zone.
     */
    private val  format = SimpleDateFormat("yyyy-MM-dd")
    var time:Long =0L
    /**
     * Adds one menu item that opens the authorization record list.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_common, menu)
        val item1 = menu?.findItem(R.id.menu_item1)
        item1?.title = "授权记录"
        item1?.setOnMenuItemClickListener {
          AuthorizationRecordActivity.start(this)
          true
        }
        return super.onCreateOptionsMenu(menu)
    }
}
