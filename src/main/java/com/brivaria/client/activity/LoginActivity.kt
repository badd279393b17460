/*
 * Signs a user in by phone number and password and saves the resulting session into the single
 * RConifg record held in Realm. On creation the token fields of that record are blanked while the
 * stored user name is kept, and each resume puts that name back into the account field. A
 * successful login writes the new token, nodebb id and nodebb token, rebinds the push alias to the
 * token, then opens MainActivity and closes this screen.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.alibaba.sdk.android.push.CommonCallback
import com.brivaria.client.AppContext
import com.brivaria.client.R
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiUserLogin
import com.brivaria.client.retrofit.service.UserService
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

class LoginActivity : BaseActivity() {

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets this be called with a non-Activity context, such as the
         * application context, which Android otherwise rejects when starting an activity.
         */
        fun start(context: Context) {
            val mIntent = Intent(context, LoginActivity::class.java)
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(mIntent)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initToolbar("登录")
        initView()
        // Runs on every creation, so reaching this screen drops any saved session; userName is
        // left in place for onResume to prefill.
        deleteUser()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater?.inflate(R.menu.menu_common, menu)
        // Reuses the shared menu and turns its first item into a register entry; returning true
        // from the listener marks the click as handled.
        menu?.findItem(R.id.menu_item1)?.apply {
            title = "注册"
            setOnMenuItemClickListener {
                RegisterActivity.start(this@LoginActivity)
                true
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun deleteUser() {
        mRealm.executeTransaction {
            // Reads the first RConifg or creates one, so the blanking below always has a row to
            // write to, even on first launch.
            val conifg = it.where(RConifg::class.java).findFirst() ?: it.createObject(RConifg::class.java)
            conifg.token = ""
            conifg.nodebbId = ""
            conifg.nodebbToken = ""
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and again each time the screen comes back to the front, e.g. after
        // registering; with no stored record the field is set empty.
        val conifg = mRealm.where(RConifg::class.java).findFirst()
        findViewById<EditText>(R.id.etUserName).setText(conifg?.userName ?: "")
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvResetPassword).setOnClickListener {
            RetrievePasswordActivity.start(this)
        }
        // Both fields must be non-empty before any request is sent; each failed check shows a
        // toast and returns before the progress dialog appears.
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            val userNameStr = findViewById<EditText>(R.id.etUserName).text.toString()
            if (userNameStr.isEmpty()) {
                ToastUtils.showShort("请输入账号")
                return@setOnClickListener
            }
            val passwordStr = findViewById<EditText>(R.id.etPassword).text.toString()
            if (passwordStr.isEmpty()) {
                ToastUtils.showShort("请输入密码")
                return@setOnClickListener
            }

            val mDialog = DialogUtils.showProgressDialog(this, "请稍候")
            val userService = RetrofitHelper.service(UserService::class.java)

            val gson = Gson()
            // The request body is a JSON object with exactly the keys mobile and password, sent
            // with a UTF-8 JSON content type.
            val params: MutableMap<String, String> = mutableMapOf()

            params["mobile"] = findViewById<EditText>(R.id.etUserName).text.toString()
            params["password"] = findViewById<EditText>(R.id.etPassword).text.toString()

            val json = gson.toJson(params)
            val requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json)
            // enqueue runs the call in the background and delivers onResponse or onFailure
            // afterwards; both paths dismiss the dialog first.
            userService.login(requestBody).enqueue(object : Callback<ApiUserLogin> {
                override fun onResponse(call: Call<ApiUserLogin>?, response: Response<ApiUserLogin>?) {
                    mDialog.dismiss()
                    try {
                        // A missing response or body throws here and lands in the catch below,
                        // which logs it and shows a generic error toast instead of crashing.
                        val login = response!!.body()!!
                        if (RetrofitHelper.isSuccess(response)) {
                            // Writes the new session into the same RConifg row that deleteUser
                            // blanked, creating it if absent, and stores the typed account name
                            // for the next onResume.
                            mRealm.executeTransaction {
                                val conifg = it.where(RConifg::class.java).findFirst()
                                        ?: it.createObject(RConifg::class.java)
                                conifg.token = login.token ?: ""
                                conifg.nodebbId = login.nodebbId ?: ""
                                conifg.nodebbToken = login.nodebbToken ?: ""
                                conifg.userName = findViewById<EditText>(R.id.etUserName).text.toString()
                            }
                            (application as AppContext).let{
                                // The alias is cleared first and the token alias is added only
                                // inside the clear's onSuccess, so if clearing fails no new alias
                                // is added; both outcomes are only logged.
                                it.push.removeAlias("", object : CommonCallback {
                                    override fun onSuccess(msg: String?) {
                                        XLog.d("推送清除别名成功" + msg + "...")

                                        it.push.addAlias(login.token,object:CommonCallback{
                                            override fun onSuccess(msg: String?) {
                                                XLog.d("推送注册别名成功" + msg + "...")
                                            }

                                            override fun onFailed(errorCode: String?, errorMessage: String?) {
                                                XLog.d("推送注册别名失败" + errorCode + "." + errorMessage + "..")
                                            }

                                        })

                                    }

                                    override fun onFailed(errorCode: String?, errorMessage: String?) {
                                        XLog.d("推送清除别名失败" + errorCode + "..." + errorMessage)
                                    }
                                })
                            }

                            // Runs right after the push calls are started, without waiting for
                            // their callbacks; finish removes the login screen from the back
                            // stack.
                            MainActivity.start(this@LoginActivity)
                            finish()
                        }
                    } catch (e: Exception) {
                        XLog.w("",e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }

                // Network or conversion failures arrive here: the user sees the shared failure tip
                // and the throwable is logged.
                override fun onFailure(call: Call<ApiUserLogin>?, t: Throwable?) {
                    mDialog.dismiss()
                    TipsUtil.showFailure()
                    XLog.w("",t)
                }
            })
        }
    }
}
