/*
 * Lists the rooms of one building, lets the user pick a room, and passes the choice on through
 * local broadcasts. The building arrives as a parcelable extra that start() puts in and onCreate
 * reads back. onCreate then builds the views and calls onRefresh, which fetches the rooms for that
 * building. The callback stores the rooms in the list field and switches the ExceptionView between
 * loading, empty, content and retry states. The adapter reads the list field directly, and a tap
 * on a row sends the broadcasts and closes the screen.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.entity.ApiRoomList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.brivaria.client.view.exception.ExceptionView
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import retrofit2.Call
import retrofit2.Response

class SelectAlleRoomyActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        const val UPPER_STORY = "upperStory"

        /**
         * Callers should open this screen through here, because onCreate expects the building
         * under the UPPER_STORY key.
         */
        fun start(context: Context, building: ApiBuildingList.Page.Building) {
            val intent = Intent(context, SelectAlleRoomyActivity::class.java)
            intent.putExtra(UPPER_STORY, building)
            context.startActivity(intent)
        }
    }

        /**
         * Set in onCreate before the first refresh; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var upperStory: ApiBuildingList.Page.Building
    /**
     * Holds the rooms from the last successful, non-empty response; while it is null the adapter
     * reports zero items.
     */
    var list: List<ApiRoomList.Page.Room>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_estate)
        // This has to run before onRefresh, because the room request reads upperStory.buildingId.
        upperStory = intent.getParcelableExtra<ApiBuildingList.Page.Building>(UPPER_STORY)
        initToolbar("请选在你所在的房号")
        initView()
        findViewById<TextView>(R.id.tvCurrentLevel).text = "楼栋"
        findViewById<TextView>(R.id.tvCurrent).text = upperStory.buildingName
        onRefresh()
    }

    private fun initView() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setOnRefreshListener(this)
        findViewById<ExceptionView>(R.id.evBase)
                .setHolder(ExceptionBaseViewHolder(this))
                .setOnClickRefresh {
                    onRefresh()
                }
        findViewById<RecyclerView>(R.id.rvList)
                .layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvList)
                .adapter = ListAdapter()
    }

    /**
     * The full-screen loading view is shown only when no swipe gesture is in progress, so the
     * swipe spinner and the loading view never appear together.
     */
    override fun onRefresh() {
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            findViewById<ExceptionView>(R.id.evBase).showLoadingView()
        }
        // The !! requires the building to carry an id; the call is enqueued, so its result arrives
        // in one of the two callbacks below.
        RetrofitHelper.service(DoorService::class.java)
                .room(upperStory.buildingId!!)
                .enqueue(object : retrofit2.Callback<ApiRoomList> {
                    override fun onFailure(call: Call<ApiRoomList>?, t: Throwable?) {
                        // The swipe spinner is cleared on failure here and in onResponse, so it
                        // never stays visible.
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        findViewById<ExceptionView>(R.id.evBase).showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiRoomList>?, response: Response<ApiRoomList>?) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        try {
                            // A response that is not a success shows the retry view, the same as a
                            // network failure.
                            if (RetrofitHelper.isSuccess(response!!)) {
                                // A null body, a null page or a null list all count as empty here,
                                // so the !! on the next branch only runs when a list is present.
                                if (response.body()?.page?.list.isNullOrEmpty()) {
                                    findViewById<ExceptionView>(R.id.evBase).showEmptyView()
                                } else {
                                    list = response.body()!!.page?.list!!
                                    findViewById<ExceptionView>(R.id.evBase).showContentView()
                                    // The adapter has no copy of the data, so this redraw is what
                                    // makes the new list visible.
                                    findViewById<RecyclerView>(R.id.rvList).adapter?.notifyDataSetChanged()
                                }
                            } else {
                                findViewById<ExceptionView>(R.id.evBase).showRetryView()
                            }
                        } catch (exception: Exception) {
                            XLog.w("", exception)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            findViewById<ExceptionView>(R.id.evBase).showRetryView()
                        }
                    }
                })
    }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder = SimpleViewHolder(layoutInflater.inflate(R.layout.item_text, parent, false))

        /**
         * Returns 0 until the first non-empty response sets list.
         */
        override fun getItemCount(): Int = list?.size ?: 0

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val itemView = holder.itemView
            val item = list!![position]!!
            itemView.findViewById<TextView>(R.id.tvItemText).text = "${item.roomName}"
            itemView.setOnClickListener{
                // A room without its own buildingName takes the name of the building shown on this
                // screen before it is sent on.
                item.buildingName = item.buildingName
                        ?: (upperStory.buildingName)
                // Pass the chosen room on and notify the other selection screens
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(ApplyCheckInActivity::class.java.simpleName).apply {
                    putExtra("room", item)
                })
                // These four broadcasts carry no extras; each one only signals the selection
                // screen whose simple class name matches the action.
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(SelectAlleyActivity::class.java.simpleName))
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(SelectBuildingActivity::class.java.simpleName))
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(SelectCityActivity::class.java.simpleName))
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(SelectEstateActivity::class.java.simpleName))
                finish()
            }
        }

    }
}
