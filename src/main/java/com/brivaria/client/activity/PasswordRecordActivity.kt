/*
 * Shows a paged list of password records for one device, fetched through DoorService. onCreate
 * reads the device uuid passed in by start, wires the pull-to-refresh, load-more list and status
 * view, then loads the first page. onRefresh and the load-more listener both call get, which asks
 * for the records after the cursor in id. A reply either replaces the first page or extends the
 * shared list that ListAdapter renders, then moves the cursor to the last record's _id; the status
 * view switches among loading, content, empty and retry.
 */
package com.brivaria.client.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiPasswordRecordList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.brivaria.client.widgets.itemDecoration.GridDividerItemDecoration
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import kotlinx.android.synthetic.main.activity_application_record.*
import kotlinx.android.synthetic.main.item_password_record.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

public class PasswordRecordActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Filled from the intent extra in onCreate and sent with every page request.
     */
    var deviceUuid: String = ""
    /**
     * Shared between get, which fills it, and ListAdapter, which reads it; both run on the main
     * thread.
     */
    var list: MutableList<ApiPasswordRecordList.PasswordRecord> = ArrayList()
    // _id of the last loaded record, used as paging cursor; empty means first page
    var id = ""

    companion object {
        /**
         * Puts the uuid under the same "deviceUuid" key that onCreate reads back.
         */
        fun start(context: Activity, deviceUuid: String) {
            val intent = Intent(context, PasswordRecordActivity::class.java)
            intent.putExtra("deviceUuid", deviceUuid)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_application_record)

        initToolbar("申请记录")
        deviceUuid = intent.getStringExtra("deviceUuid")
        initView()
    }

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)

        rvList.layoutManager = LinearLayoutManager(this)
        rvList.addItemDecoration(GridDividerItemDecoration(1,
                ContextCompat.getColor(this, R.color.divider)))
        rvList.setLoadMoreListener(mLoadMoreListener)
        rvList.useDefaultLoadMore()
        rvList.adapter = ListAdapter()

        // The retry view's button starts over from the first page, just like a pull-to-refresh.
        evBase.setHolder(ExceptionBaseViewHolder(this)).setOnClickRefresh(View.OnClickListener {
            onRefresh()
        })

        onRefresh()
    }

    override fun onRefresh() {
        // Skips the full-screen loading view during a pull gesture, since the swipe spinner
        // already shows progress.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }
        // Clearing the cursor makes the next successful reply replace the list instead of
        // appending to it.
        id = ""
        get()
    }

    private val mLoadMoreListener = SwipeMenuRecyclerView.LoadMoreListener {
        get()
    }


    private fun get() {
        // A reply counts only while the cursor it was asked with is still the current one.
        val cursor = id
        RetrofitHelper.service(DoorService::class.java).openPasswordList(deviceUuid, id).enqueue(object : Callback<ApiPasswordRecordList> {
            override fun onFailure(call: Call<ApiPasswordRecordList>?, t: Throwable) {
                swipeRefreshLayout.isRefreshing = false
                rvList.loadMoreFinish(true, false)
                // A failed later page keeps the rows already loaded.
                if (TextUtils.isEmpty(id)) evBase.showRetryView()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiPasswordRecordList>?, response: Response<ApiPasswordRecordList>?) {
                swipeRefreshLayout.isRefreshing = false
                // For example, a load-more sent with cursor "c" that answers after a refresh has
                // reset id to "" is dropped, so stale rows are not appended.
                if (cursor != id) return
                try {
                    // A null response makes the !! throw, which the catch below turns into the
                    // retry view.
                    if (RetrofitHelper.isSuccess(response!!)) {
                        // The comparison with true also treats a null body or null list as an
                        // empty page.
                        if (response.body()?.list?.isNotEmpty() == true) {
                            rvList.loadMoreFinish(false, true)
                            if (TextUtils.isEmpty(id)) {
                                list.clear()
                            }
                            list.addAll(response.body()!!.list)
                            // With records a, b and c returned, the cursor becomes c's _id, and
                            // the next load-more asks for the records after it.
                            id = list[list.size - 1]._id
                            evBase.showContentView()
                            rvList.adapter?.notifyDataSetChanged()
                        } else {
                            // An empty first page shows the empty view; an empty later page only
                            // ends load-more and keeps the rows already shown.
                            if (TextUtils.isEmpty(id)) {
                                evBase.showEmptyView()
                            }
                            rvList.loadMoreFinish(true, false)
                        }
                    } else {
                        evBase.showRetryView()
                        rvList.loadMoreFinish(true, false)
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    rvList.loadMoreFinish(true, false)
                    evBase.showRetryView()
                }

            }
        })

    }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_password_record, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Each row shows the record's key and its creation date text as they are, with no
         * formatting.
         */
        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            holder.itemView.mTvPassword.text = list[position].key
            holder.itemView.mTvTime.text = list[position].createDate
        }
    }
}
