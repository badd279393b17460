/*
 * Shows the details of one resident application, passed in as a Parcelable extra, and lets the
 * user approve or refuse it. start packs the record under the key "verify", and onCreate reads it
 * back into the verify field and fills the text views. Each button calls check with 1 (approve) or
 * 2 (refuse). check posts the room id and that status to DoorService.check under the record's
 * houseHoldId, then closes the screen when RetrofitHelper reports success. check dereferences
 * verify with !!, so it relies on onCreate having set the field first.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiVerifyList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 审核详情页面
 */
class VerifyInfoActivity : BaseActivity() {

    var verify: ApiVerifyList.Page.Verify? = null

    companion object {
        fun start(context: Context, verify: ApiVerifyList.Page.Verify) {
            val intent = Intent(context, VerifyInfoActivity::class.java)
            intent.putExtra("verify", verify)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_info)
        initToolbar("审核信息")
        verify = intent.getParcelableExtra("verify")
        verify?.let {
            findViewById<TextView>(R.id.mTvName).text = it.name
            findViewById<TextView>(R.id.mTvPhone).text = it.mobile
            findViewById<TextView>(R.id.tvGender).text = it.sex
            findViewById<TextView>(R.id.mTvNation).text = it.nation
            findViewById<TextView>(R.id.mTvBirthday).text = it.birthday
            findViewById<TextView>(R.id.mTvResidenceAddress).text = it.permanentAddress
            findViewById<TextView>(R.id.mTvIDNumber).text = it.identityCode
        }
        findViewById<Button>(R.id.btnAllow).setOnClickListener {
            check(1)
        }
        findViewById<Button>(R.id.btnRefuse).setOnClickListener {
            check(2)
        }
        // A missing record makes this null, which also differs from 0, so the buttons are hidden
        // and check cannot run with a null verify; only records with applyStatus 0 can be decided
        // here.
        if (verify?.applyStatus != 0) {
            findViewById<Button>(R.id.btnAllow).visibility = View.GONE
            findViewById<Button>(R.id.btnRefuse).visibility = View.GONE
        }
    }

    private fun check(type: Int) {
        val progressDialog = DialogUtils.showProgressDialog(this, "请稍候")
        // Values go in as strings and keep insertion order, so approving room 12 sends
        // {"roomId":"12","applyStatus":"1"}.
        val json = LinkedHashMap<String, String>()
        json["roomId"] = verify!!.roomId.toString()
        json["applyStatus"] = type.toString()
        val data =
            RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), Gson().toJson(json))
        RetrofitHelper.service(DoorService::class.java).check(verify!!.houseHoldId, data)
            .enqueue(object : Callback<ApiGeneral> {
                override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                    progressDialog.dismiss()
                    try {
                        // A null body throws here and lands in the catch below. A null msg falls
                        // back to the success text, and the toast appears even when the result is
                        // not a success.
                        ToastUtils.showShort(response.body()!!.msg ?: "成功")
                        if (RetrofitHelper.isSuccess(response)) {
                            finish()
                        }
                    } catch (e: Exception) {
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }

                // On a transport failure the dialog is dismissed and the screen stays open, so the
                // user can press a button again.
                override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                    TipsUtil.showFailure()
                    progressDialog.dismiss()
                }
            })
    }


}
