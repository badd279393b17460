/*
 * Lists application records with each entry's time, audit status, applicant, phone and address.
 * onRefresh fetches the apply list through DoorService, stores it in list and tells the adapter to
 * redraw. An ExceptionView switches between loading, empty, retry and content states. Both
 * pull-to-refresh and the retry tap call onRefresh. ListAdapter reads list directly, so it shows
 * zero rows until a non-empty response has arrived.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiApplyList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.brivaria.client.view.exception.ExceptionView
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApplicationRecordActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Replaced only by a successful, non-empty response. An empty or failed response keeps the
     * earlier rows in memory even while another state view is shown.
     */
    var list: List<ApiApplyList.Page.Household>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_application_record)
        initToolbar("申请记录")
        initView()
    }

    private fun initView(){
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        findViewById<SwipeMenuRecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this)
        findViewById<SwipeMenuRecyclerView>(R.id.rvList).adapter = ListAdapter()
        findViewById<ExceptionView>(R.id.evBase).setHolder(ExceptionBaseViewHolder(this)).setOnClickRefresh { onRefresh() }
        // Runs after the listener, layout manager and adapter are set, so the first response has
        // an adapter to notify.
        onRefresh()
    }


    override fun onRefresh() {
        // The full-screen loading view appears only for the first load or a retry tap. During a
        // pull gesture the swipe spinner is already showing.
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) findViewById<ExceptionView>(R.id.evBase).showLoadingView()
        RetrofitHelper.service(DoorService::class.java).applyList().enqueue(object :Callback<ApiApplyList>{
            override fun onFailure(call: Call<ApiApplyList>?, t: Throwable) {
                // Every response path clears the spinner, so a failed pull does not leave it
                // spinning.
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                findViewById<ExceptionView>(R.id.evBase).showRetryView()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiApplyList>?, response: Response<ApiApplyList>) {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                try {
                    if (RetrofitHelper.isSuccess(response)) {
                        // A null body, null page, null list or empty list all lead to the empty
                        // view.
                        if (response.body()?.page?.list.isNullOrEmpty()) {
                            findViewById<ExceptionView>(R.id.evBase).showEmptyView()
                            return
                        }
                        list = response.body()?.page?.list
                        findViewById<ExceptionView>(R.id.evBase).showContentView()
                        findViewById<SwipeMenuRecyclerView>(R.id.rvList).adapter?.notifyDataSetChanged()
                    } else {
                        findViewById<ExceptionView>(R.id.evBase).showRetryView()
                    }

                } catch (e: Exception) {
                    // Covers exceptions thrown while reading the body or updating views. The user
                    // gets a toast and the retry view instead of a crash.
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    findViewById<ExceptionView>(R.id.evBase).showRetryView()
                }
            }
        })
    }

    companion object {
        fun start(context: Context){
            val intent = Intent(context, ApplicationRecordActivity::class.java)
            context.startActivity(intent)
        }
    }

    inner class ListAdapter: RecyclerView.Adapter<SimpleViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_application_record, parent, false))
        }

        override fun getItemCount(): Int {
            // A null list yields zero rows, which also keeps onBindViewHolder from being called
            // before data exists.
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            with(holder.itemView){
                // list is non-null here because getItemCount returns zero while it is null.
                val data = list!![position]
                // Null text fields are replaced by an empty string.
                findViewById<TextView>(R.id.tvApplicationTime).text = data.createDate ?: ""
                val array = arrayOf("未审核", "审核通过", "审核失败")
                // applyStatus 0, 1 or 2 picks a label from the array. A null status becomes 99
                // and, like any value of 3 or more, shows blank text. Example: status 1 gives the
                // second label, and status 5 gives an empty string.
                if ((data.applyStatus ?: 99) < array.size){
                    findViewById<TextView>(R.id.tvAuditStatus).text = array[data.applyStatus!!]
                }else{
                    findViewById<TextView>(R.id.tvAuditStatus).text = ""
                }
                findViewById<TextView>(R.id.tvApplicant).text = data.name ?: ""
                findViewById<TextView>(R.id.tvPhone).text = data.mobile ?: ""
                findViewById<TextView>(R.id.tvCommunity).text = data.estateName ?: ""
                findViewById<TextView>(R.id.tvAlley).text = data.alleyName ?: ""
                findViewById<TextView>(R.id.tvBuilding).text = data.buildingName ?: ""
            }
        }
    }
}
