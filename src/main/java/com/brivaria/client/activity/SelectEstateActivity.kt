/*
 * Lists the estates of a city chosen on the previous screen and lets the user pick one. start puts
 * the city into the intent, and onCreate reads it back, shows it as the current level and calls
 * onRefresh. onRefresh fetches the estates by the city's code through DoorService and stores them
 * in list, which ListAdapter reads to draw its rows. Tapping a row broadcasts the estate to
 * ApplyCheckInActivity and opens SelectAlleyActivity. A local broadcast whose action is this
 * class's simple name closes the screen; the receiver is registered in onCreate and removed in
 * onDestroy.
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
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiEstateList
import com.brivaria.client.retrofit.entity.ApiExistcityList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.brivaria.client.view.exception.ExceptionView
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectEstateActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set from the intent in onCreate before anything else reads it; onRefresh uses its cityCode
     * for every request.
     */
    lateinit var upperStory: ApiExistcityList.City
    /**
     * Registered in onCreate and unregistered in onDestroy, so both calls must see this same
     * instance.
     */
    lateinit var broadcastReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_estate)
        // The city must be supplied under UPPER_STORY, as start does.
        upperStory = intent.getParcelableExtra(UPPER_STORY)
        initToolbar("请选择你所在的小区")
        initView()
        val tvCurrentLevel = findViewById<TextView>(R.id.tvCurrentLevel)
        tvCurrentLevel.text = "城市"
        val tvCurrent = findViewById<TextView>(R.id.tvCurrent)
        tvCurrent.text = upperStory.city
        onRefresh()
        // Closes this screen when a broadcast named after this class arrives
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }

        val instance = LocalBroadcastManager.getInstance(applicationContext)
        // The filter's action is the class's simple name, so a sender must use the string
        // SelectEstateActivity as its action to close this screen.
        instance.registerReceiver(broadcastReceiver, IntentFilter(javaClass.simpleName))
    }

    override fun onDestroy() {
        super.onDestroy()
        val instance = LocalBroadcastManager.getInstance(applicationContext)
        instance.unregisterReceiver(broadcastReceiver)
    }

    private fun initView() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        findViewById<ExceptionView>(R.id.evBase).setHolder(ExceptionBaseViewHolder(this)).setOnClickRefresh(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onRefresh()
            }
        })
        findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvList).adapter = ListAdapter()
    }

    /**
     * Stays null until the first non-empty response, and is replaced as a whole on each later one.
     */
    var list: List<ApiEstateList.Page.Estate>? = null

    override fun onRefresh() {
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // During a pull-to-refresh the spinner already shows progress, so the full loading view
        // appears only on the first load or after a retry tap.
        if (!swipeRefreshLayout.isRefreshing) {
            findViewById<ExceptionView>(R.id.evBase).showLoadingView()
        }

        // The city code is asserted non-null, so a city without one throws here before any request
        // is sent.
        RetrofitHelper.service(DoorService::class.java).estate(upperStory.cityCode!!).enqueue(object : Callback<ApiEstateList> {
            override fun onFailure(call: Call<ApiEstateList>?, t: Throwable?) {
                val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                // Both callbacks stop the pull spinner first, whatever the outcome.
                swipeRefreshLayout.isRefreshing = false
                findViewById<ExceptionView>(R.id.evBase).showRetryView()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiEstateList>?, response: Response<ApiEstateList>?) {
                val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                swipeRefreshLayout.isRefreshing = false
                try {
                    if (RetrofitHelper.isSuccess(response!!)) {
                        // A missing body, page or list and an empty list all show the empty view;
                        // list keeps its earlier rows and the adapter is not notified.
                        if (response.body()?.page?.list == null || response.body()?.page?.list!!.isEmpty()) {
                            findViewById<ExceptionView>(R.id.evBase).showEmptyView()
                        } else {
                            list = response.body()!!.page?.list!!
                            findViewById<ExceptionView>(R.id.evBase).showContentView()
                            findViewById<RecyclerView>(R.id.rvList).adapter?.notifyDataSetChanged()
                        }
                    } else {
                        findViewById<ExceptionView>(R.id.evBase).showRetryView()
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    findViewById<ExceptionView>(R.id.evBase).showRetryView()
                }

            }
        })
    }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_text, parent, false))
        }

        override fun getItemCount(): Int {
            // Before the first successful load list is null, so the adapter reports zero rows.
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val itemView = holder.itemView
            // Called only for positions below getItemCount, so list is non-null here.
            val item = list!![position]
            itemView.findViewById<TextView>(R.id.tvItemText).text = item.estateName.toString()
            itemView.setOnClickListener {
                // Passes the chosen estate to ApplyCheckInActivity, then moves on to the alley selection
                val intent = Intent(ApplyCheckInActivity::class.java.simpleName)
                // The whole estate object goes under the key estateId, not only its id.
                intent.putExtra("estateId", item)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                SelectAlleyActivity.start(this@SelectEstateActivity, item)
            }
        }
    }

    companion object {

        const val UPPER_STORY = "upperStory"

        /**
         * Packs the chosen city under UPPER_STORY, which onCreate requires.
         */
        fun start(context: Context, city: ApiExistcityList.City) {
            val intent = Intent(context, SelectEstateActivity::class.java)
            intent.putExtra(UPPER_STORY, city)
            context.startActivity(intent)
        }
    }
}
