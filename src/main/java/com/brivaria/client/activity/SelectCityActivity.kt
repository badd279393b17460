/*
 * Shows a refreshable list of cities fetched from DoorService.existcity() and lets the user pick
 * one. onCreate builds the views, calls onRefresh for the first load, then registers a local
 * receiver that closes this screen. onDestroy unregisters that receiver. The network callback
 * fills the shared list field, and the adapter reads from that same field. Tapping a row
 * broadcasts the City with ApplyCheckInActivity's simple name as the action and then opens
 * SelectEstateActivity with that City.
 */
package com.brivaria.client.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiExistcityList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import kotlinx.android.synthetic.main.activity_select_city.*
import kotlinx.android.synthetic.main.item_text.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectCityActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Calls finish() for any local broadcast whose action is this class's simple name; it is
     * assigned in onCreate and unregistered in onDestroy.
     */
    lateinit var broadcastReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_city)
        initToolbar("请选择你所在的城市")
        initView()
        onRefresh()

        /// 注册广播
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        // The filter action is javaClass.simpleName, so any sender using "SelectCityActivity" as
        // the action through the same LocalBroadcastManager closes this screen.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadcastReceiver, IntentFilter(javaClass.simpleName))
    }

    override fun onDestroy() {
        super.onDestroy()

        // 注销广播
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
    }

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)

        // 异常bar
        evBase.setHolder(ExceptionBaseViewHolder(this))
                .setOnClickRefresh { onRefresh() }

        // 数据列表
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = ListAdapter()
    }

    override fun onRefresh() {
        // A pull gesture already shows the swipe spinner, so the full loading view appears only on
        // the first load and on retry clicks from evBase.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }

        RetrofitHelper.service(DoorService::class.java).existcity()
                .enqueue(object : Callback<ApiExistcityList> {
                    override fun onFailure(call: Call<ApiExistcityList>?, t: Throwable?) {
                        // Both callbacks clear the spinner first, so it stops whatever the
                        // outcome.
                        swipeRefreshLayout.isRefreshing = false
                        evBase.showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiExistcityList>?, response: Response<ApiExistcityList>?) {
                        swipeRefreshLayout.isRefreshing = false

                        try {
                            // response!! throws on a null response; the catch below turns that,
                            // and any other exception, into a toast plus the retry view.
                            if (RetrofitHelper.isSuccess(response!!)) {
                                // Comparing to true sends a null body or a null citis list to the
                                // empty view, the same as an empty list.
                                if (response.body()?.citis?.isNotEmpty() == true) {
                                    // filterNotNull drops null entries, so [A, null, B] shows two
                                    // rows; if every entry is null, the content view shows no
                                    // rows.
                                    list = response.body()!!.citis!!.filterNotNull()
                                    evBase.showContentView()
                                    rvList.adapter?.notifyDataSetChanged()
                                } else {
                                    evBase.showEmptyView()
                                }
                            } else {
                                evBase.showRetryView()
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            evBase.showRetryView()
                        }
                    }
                })
    }

    /**
     * Stays null until the first successful load, so getItemCount reports 0 and no row binds. Each
     * refresh replaces the whole list rather than editing it.
     */
    var list: List<ApiExistcityList.City>? = null

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_text, parent, false))
        }

        override fun getItemCount(): Int = list?.size ?: 0

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) = holder.itemView.run {
            // position is always below getItemCount, so the list is non-null whenever a row binds.
            val city = list!![position]!!
            tvItemText.text = "${city.city}"
            setOnClickListener {
                /// 通知apply activity 更新city
                val intent = Intent(ApplyCheckInActivity::class.java.simpleName)
                // Despite the key name, the extra carries the whole City object, not just a code.
                intent.putExtra("cityCode", city)
                // The broadcast goes only to receivers in this process and is sent before the
                // estate screen starts.
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

                SelectEstateActivity.start(this@SelectCityActivity, city)
            }
        }
    }

    companion object {
        /**
         * A plain launcher that passes no extras; the screen loads its own data in onCreate.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SelectCityActivity::class.java))
        }
    }
}
