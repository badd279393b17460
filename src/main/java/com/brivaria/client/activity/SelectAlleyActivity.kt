/*
 * Shows the alleys that belong to an estate passed in the launching intent, loads them through
 * DoorService and lists them in a RecyclerView. The network callback fills the shared list field,
 * and the inner adapter reads it lazily. Tapping an alley sends the chosen alley as a local
 * broadcast and opens the building selection screen. The activity also listens for a local
 * broadcast named after its own class and closes itself when one arrives; it stops listening in
 * onDestroy. upperStory has to be read from the intent before the first refresh, because the
 * request uses its estateId.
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
import com.brivaria.client.retrofit.entity.ApiAlleyList
import com.brivaria.client.retrofit.entity.ApiEstateList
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

class SelectAlleyActivity : BaseActivity() ,SwipeRefreshLayout.OnRefreshListener {
    /**
     * Read from the UPPER_STORY extra in onCreate, before onRefresh first runs.
     */
    lateinit var upperStory: ApiEstateList.Page.Estate
    /**
     * Stays null until the first non-empty successful response, and the adapter counts null as
     * zero rows. Each later success replaces the whole list.
     */
    var list:List<ApiAlleyList.Page.Alley>?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_estate)
        // This must run before the onRefresh call and the tvCurrent label below, because both read
        // upperStory.
        upperStory=intent.getParcelableExtra<ApiEstateList.Page.Estate>(UPPER_STORY)
        initToolbar("请选在你所在的街巷")
        initView()
        findViewById<TextView>(R.id.tvCurrentLevel).text="小区"
        findViewById<TextView>(R.id.tvCurrent).text=upperStory.estateName
        // Loads the list once when the screen is created.
        onRefresh()
        // Any local broadcast whose action equals this class's simple name finishes the screen, so
        // a later step in the selection chain can close it.
        broadcastReceiver=object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadcastReceiver,
                IntentFilter(javaClass.simpleName))
    }
    private fun initView(){
        findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        // The retry button and pull-to-refresh both go through the same onRefresh.
        findViewById<ExceptionView>(R.id.evBase).setHolder(ExceptionBaseViewHolder(this)).setOnClickRefresh(View.OnClickListener {  onRefresh() })
        findViewById<RecyclerView>(R.id.rvList).layoutManager=LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvList).adapter=ListAdapter()
    }
    companion object {
        const val UPPER_STORY="upperStory"
        /**
         * Packs the estate under UPPER_STORY, which onCreate reads back.
         */
        fun start(context: Context, estate: ApiEstateList.Page.Estate){
            val intent=Intent(context,SelectAlleyActivity::class.java)
            intent.putExtra(UPPER_STORY,estate)
            context.startActivity(intent)
        }
    }

    override fun onRefresh() {
        // The full-screen loading view is shown only when the load was not started by a swipe,
        // because the swipe layout already shows its own spinner. Both callbacks clear that
        // spinner.
        if (!findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing){
            findViewById<ExceptionView>(R.id.evBase).showLoadingView()
        }
        RetrofitHelper.service(DoorService::class.java)
                .alley(upperStory.estateId!!)
                .enqueue(object : Callback<ApiAlleyList> {
                    override fun onFailure(call: Call<ApiAlleyList>, t: Throwable) {
                        findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing=false
                        findViewById<ExceptionView>(R.id.evBase).showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("",t)
                    }

                    override fun onResponse(call: Call<ApiAlleyList>, response: Response<ApiAlleyList>) {
                        findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing=false
                        try {
                            if (RetrofitHelper.isSuccess(response)) {
                                // A null body, page or list counts as empty, the same as a list
                                // with no entries.
                                if (response.body()?.page?.list.isNullOrEmpty()) {
                                    findViewById<ExceptionView>(R.id.evBase).showEmptyView()
                                }else {
                                    // filterNotNull drops null entries, so a page of three alleys
                                    // with one null shows two rows.
                                    list=response.body()!!.page!!.list!!.filterNotNull()
                                    findViewById<ExceptionView>(R.id.evBase).showContentView()
                                    findViewById<RecyclerView>(R.id.rvList).adapter?.notifyDataSetChanged()
                                }
                            }else {
                                findViewById<ExceptionView>(R.id.evBase).showRetryView()
                            }
                        }catch (e:Exception){
                            XLog.w("",e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            findViewById<ExceptionView>(R.id.evBase).showRetryView()
                        }
                    }
                })
    }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder = SimpleViewHolder(layoutInflater.inflate(R.layout.item_text, parent, false))
        /**
         * Returns 0 while list is null, so onBindViewHolder is never asked for a row before data
         * arrives.
         */
        override fun getItemCount(): Int = list?.size?:0
        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val item:ApiAlleyList.Page.Alley =list!![position]
            holder.itemView.findViewById<TextView>(R.id.tvItemText).text=item.alleyName.toString()
            holder.itemView.setOnClickListener { v->
                val intent= Intent(ApplyCheckInActivity::class.java.simpleName)
                intent.putExtra("alleyId", item)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                SelectBuildingActivity.start(this@SelectAlleyActivity,item)
            }
        }
    }

    /**
     * Assigned in onCreate. onDestroy unregisters it.
     */
    lateinit var broadcastReceiver:BroadcastReceiver

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
    }
}
