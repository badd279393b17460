/*
 * Shows the buildings in one alley so the user can pick one. The alley arrives as an intent extra
 * and its id drives the request made in onRefresh. The response fills `list`, which the inner
 * adapter reads directly, while ExceptionView switches between loading, empty, retry and content
 * states. Tapping a building broadcasts it to the check-in screen and opens the next selection
 * screen. A local broadcast whose action is this class's simple name closes the screen. The
 * receiver for it is registered in onCreate and released in onDestroy.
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
import com.brivaria.client.retrofit.entity.ApiBuildingList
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

/**
 * 选择楼栋
 */
class SelectBuildingActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until the first successful response, and the adapter shows zero rows while it is null.
     * Each successful refresh replaces it with a copy that has null entries removed.
     */
    var list: List<ApiBuildingList.Page.Building>? = null

    /**
     * Assigned in onCreate and unregistered in onDestroy, so it must exist before the activity can
     * be destroyed.
     */
    lateinit var broadcastReceiver: BroadcastReceiver

    companion object {
        const val UPPER_STORY: String = "upperStory"

        /**
         * The alley is read back with getParcelableExtra under the same UPPER_STORY key.
         */
        fun start(context: Context, alley: ApiAlleyList.Page.Alley) {
            val starter = Intent(context, SelectBuildingActivity::class.java)
            starter.putExtra(UPPER_STORY, alley)
            context.startActivity(starter)
        }
    }

    lateinit var upperStory: ApiAlleyList.Page.Alley

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_estate)
        // Must run before onRefresh, because the request reads upperStory.alleyId.
        this.upperStory = intent.getParcelableExtra(UPPER_STORY)
        initToolbar("请选在你所在的楼栋")
        initView()

        findViewById<TextView>(R.id.tvCurrentLevel).text = "街巷"
        findViewById<TextView>(R.id.tvCurrent).text = upperStory.alleyName
        // Makes the first load as soon as the screen opens, with the full-view loading state
        // because no swipe is in progress.
        onRefresh()

        // Closes this screen when a broadcast named after this class is received
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        // The filter action is the class's simple name, so any local broadcast with the action
        // "SelectBuildingActivity" calls finish() here.
        localBroadcastManager.registerReceiver(broadcastReceiver, IntentFilter(javaClass.simpleName))

    }

    override fun onDestroy() {
        super.onDestroy()

        val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        // Pairs with the registration in onCreate, so the manager no longer delivers to this
        // finished activity.
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }

    private fun initView() {
        this.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        findViewById<ExceptionView>(R.id.evBase).setHolder(ExceptionBaseViewHolder(this@SelectBuildingActivity)).setOnClickRefresh(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onRefresh()
            }

        })
        findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this@SelectBuildingActivity)
        findViewById<RecyclerView>(R.id.rvList).adapter = ListAdapter()

    }

    override fun onRefresh() {

        // With no braces this condition guards only the next line. A pull-to-refresh already shows
        // the swipe spinner, so the full loading view appears only for the first load or the retry
        // button.
        if ((!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing))
        this@SelectBuildingActivity.findViewById<ExceptionView>(R.id.evBase).showLoadingView()


        // alleyId!! throws here, outside the callback's try block, if the alley has no id.
        RetrofitHelper.service(DoorService::class.java).buildingdata(this.upperStory.alleyId!!).enqueue(object : Callback<ApiBuildingList> {
                override fun onFailure(call: Call<ApiBuildingList>?, t: Throwable?) {

                    // Both callbacks clear the swipe spinner, so it stops whatever the outcome.
                    this@SelectBuildingActivity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    this@SelectBuildingActivity.findViewById<ExceptionView>(R.id.evBase).showRetryView()
                    TipsUtil.showFailure()
                    XLog.w("", t)
                }

                override fun onResponse(call: Call<ApiBuildingList>?, response: Response<ApiBuildingList>?) {
                    this@SelectBuildingActivity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

                    try {
                        if (RetrofitHelper.isSuccess(response!!)) {
                            // A missing body, missing page, null list or empty list shows the
                            // empty view and leaves the previous `list` unchanged.
                            if ((response.body() != null && response.body()?.page != null) && (response.body()?.page?.list != null && response.body()?.page?.list!!.isNotEmpty())) {
                                // filterNotNull runs after the emptiness check, so a list like
                                // [null] passes the check, becomes empty and shows the content
                                // view with zero rows.
                                this@SelectBuildingActivity.list = response.body()!!.page?.list!!.filterNotNull()
                                this@SelectBuildingActivity.findViewById<ExceptionView>(R.id.evBase).showContentView()
                                findViewById<RecyclerView>(R.id.rvList).adapter?.notifyDataSetChanged()
                            } else {
                                this@SelectBuildingActivity.findViewById<ExceptionView>(R.id.evBase).showEmptyView()
                            }

                        } else {
                            // Any response that RetrofitHelper.isSuccess rejects shows the retry
                            // view instead.
                            this@SelectBuildingActivity.findViewById<ExceptionView>(R.id.evBase).showRetryView()
                        }
                    } catch (e: Exception) {
                        // Any exception while handling the response, including a null response at
                        // response!!, is logged, shown as a toast and ends in the retry view.
                        XLog.w("",e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                        this@SelectBuildingActivity.findViewById<ExceptionView>(R.id.evBase).showRetryView()
                    }
                }
            })
    }

       inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_text, parent, false))
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val itemView = holder.itemView
            // Safe to index only because getItemCount returns 0 while list is null.
            val item = this@SelectBuildingActivity.list!![position]!!
            itemView.findViewById<TextView>(R.id.tvItemText).text = item.buildingName.toString()

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // Tells the check-in screen which building was chosen
                    val intent = Intent(ApplyCheckInActivity::class.java.simpleName);
                    // The whole building object is sent under this key, not just its id.
                    intent.putExtra("KEY_BUILDINGID", item)

                    // The broadcast is sent before the next screen starts, so the check-in screen
                    // receives the building even if the user leaves the later screen.
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

                    SelectAlleRoomyActivity.start(this@SelectBuildingActivity, item)
                }
            })


        }

        override fun getItemCount(): Int {
            return if (this@SelectBuildingActivity.list == null) 0 else this@SelectBuildingActivity.list?.size!!
        }

    }

}
