/*
 * Binds an indoor unit to a room by scanning a QR code. start passes roomId and houseHoldId as
 * extras, and onCreate reads them back and sets this activity as the scanner's listener. The first
 * decoded text is sent with both ids to bindingIndoorUnit while a progress dialog shows. Any
 * server response toasts its message and closes the screen. A network failure leaves the screen
 * open so that a later scan retries.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.os.Bundle

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ReqBodyBindingIndoorUnit
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils
import com.blankj.utilcode.util.ToastUtils
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.elvishew.xlog.XLog

import kotlinx.android.synthetic.main.activity_bind_indoor_unit.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BindIndoorUnitActivity : BaseActivity(), QRCodeReaderView.OnQRCodeReadListener {
    companion object {
        fun start(context: Context, roomId: Int?, houseHoldId: Int?) {
            context.startActivity(Intent(context, BindIndoorUnitActivity::class.java).apply {
                putExtra("roomId", roomId);
                putExtra("houseHoldId", houseHoldId);
            })
        }
    }

    var roomId: Int = 0
    var houseHoldId: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_indoor_unit)
        initToolbar("绑定室内机")
        // getIntExtra falls back to 0, so a missing or null id is sent as 0.
        roomId = intent.getIntExtra("roomId", 0)
        houseHoldId = intent.getIntExtra("houseHoldId", 0)

        qrCodeReaderView.setOnQRCodeReadListener(this)
        qrCodeReaderView.setQRDecodingEnabled(true)
        // The camera refocuses every 2000 ms while scanning.
        qrCodeReaderView.setAutofocusInterval(2000L)
        qrCodeReaderView.setTorchEnabled(true)
        qrCodeReaderView.setFrontCamera()
        // This call runs after setFrontCamera, so the back camera is the one left selected.
        qrCodeReaderView.setBackCamera()
    }

    /**
     * The decoder reports a result for every frame that holds a code. This flag lets only the
     * first read start a request; a network failure clears it so the next scan tries again.
     */
    var isBinding = false

    override fun onQRCodeRead(text: String?, points: Array<out PointF>?) {
        if (isBinding) return
        isBinding = true
        // The dialog is dismissed in both callbacks, whatever the outcome.
        val progress = DialogUtils.showProgressDialog(this, "请稍候...")
        // `text` goes into the request as the scanner delivered it, even if null.
        RetrofitHelper.service(UserService::class.java)
                .bindingIndoorUnit(ReqBodyBindingIndoorUnit(houseHoldId, 1, text, roomId))
                .enqueue(object : Callback<ApiGeneral> {
                    // The activity stays open on failure, and the next scan binds again.
                    override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                        ToastUtils.showShort("发生网络错误")
                        XLog.d("", t)
                        progress.dismiss()
                        isBinding = false
                    }

                    override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                        // On any HTTP response the screen closes, so isBinding is not reset here.
                        progress.dismiss()
                        try {
                            // A null body, for example from a non-2xx response, makes `!!` throw.
                            // The catch then toasts that exception's message instead of a server
                            // message.
                            val body = response.body()!!
                            ToastUtils.showShort(body.msg)
                        } catch (e: Exception) {
                            ToastUtils.showShort(e.message)
                        }
                        // finish sits outside the try, so the screen closes in both the success
                        // path and the error path.
                        finish()
                    }
                })
    }

}
