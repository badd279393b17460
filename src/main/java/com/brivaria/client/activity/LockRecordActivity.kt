/*
 * Shows a device's door-opening records in a paged list, loaded through Retrofit with the `_id` of
 * the last record received as the paging cursor. Pull-to-refresh, the error view's retry button
 * and startup all clear the cursor and call `get`, whose first page replaces `list`. Scrolling to
 * the end calls `get` again with the cursor kept, and that page is appended. Replies are checked
 * against the cursor they were asked with, and the `ListAdapter` binds rows straight from the
 * shared `list`. Glide image loading is paused while the list moves.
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
import android.widget.ImageView
import android.widget.TextView

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiDoorLog
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.ImageLoaderUtils
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.brivaria.client.widgets.itemDecoration.GridDividerItemDecoration
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.elvishew.xlog.XLog
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import kotlinx.android.synthetic.main.activity_lock_record.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LockRecordActivity:BaseActivity(),SwipeRefreshLayout.OnRefreshListener {
    var deviceUuid = ""
    /**
     * Paging cursor: empty means the next reply is a first page, otherwise it holds the `_id` of
     * the last record in `list`.
     */
    var _id = ""
    /**
     * Shared with `ListAdapter`, which reads it directly, so every change must be followed by a
     * notify call.
     */
    var list : MutableList<ApiDoorLog.DoorLog> = arrayListOf()

    companion object {
        // The device uuid travels as the "deviceUuid" extra, which `onCreate` reads back.
        fun start(context: Activity,deviceUuid:String) {
            val intent = Intent(context, LockRecordActivity::class.java)
            intent.putExtra("deviceUuid",deviceUuid)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_record)
        initToolbar("开门记录")
        deviceUuid = intent.getStringExtra("deviceUuid")
        initView()

        // Startup load; the empty cursor makes this a first-page request.
        onRefresh()
    }

    private fun initView(){

        swipeRefreshLayout.setOnRefreshListener(this)
        evBase.setHolder(ExceptionBaseViewHolder(this))
                .setOnClickRefresh(View.OnClickListener { onRefresh() })

        rvList.layoutManager = LinearLayoutManager(this)
        rvList.setLoadMoreListener(mLoadMoreListener)
        rvList.useDefaultLoadMore()
        rvList.addItemDecoration(GridDividerItemDecoration(1,
                ContextCompat.getColor(this, R.color.divider)))
        rvList.setSwipeItemClickListener(object :SwipeItemClickListener{
            override fun onItemClick(itemView: View?, position: Int) {
                // Rows without a picture ignore taps; the index is the adapter position, so it
                // matches `list`.
                if (!list[position].pic.isNullOrEmpty())ImgActivity.start(this@LockRecordActivity,list[position].pic!!)
            }
        })
        rvList.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Idle resumes Glide requests, while dragging and settling pause them, so row
                // images load only once the list stops moving.
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    try {
                        if (recyclerView.context!=null)Glide.with(recyclerView.context).resumeRequests()
                    }catch (e:Exception){}
                }
                else if (newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    try {
                        if (recyclerView.context!=null)Glide.with(recyclerView.context).pauseRequests()
                    }catch (e:Exception){}
                }
                else if (newState == RecyclerView.SCROLL_STATE_SETTLING){
                    try {
                        if (recyclerView.context!=null)Glide.with(recyclerView.context).pauseRequests()
                    }catch (e:Exception){}
                }

            }
        })
        rvList.adapter = ListAdapter()

    }

    override fun onRefresh() {
        // A swipe gesture already shows its own spinner, so the full loading view is used only for
        // other refresh triggers.
        if (!swipeRefreshLayout.isRefreshing)evBase.showLoadingView()
        // Clearing the cursor makes the next reply replace the list instead of appending to it.
        _id =""
        get()
    }


    private fun get(){
        // A reply counts only while the cursor it was asked with is still the current one.
        val cursor = _id

        RetrofitHelper.service(DoorService::class.java)
                .openList(deviceUuid,_id)
                .enqueue(object : Callback<ApiDoorLog> {
            override fun onResponse(call: Call<ApiDoorLog>?, response: Response<ApiDoorLog>?) {
                // The spinner is stopped before the stale check, so even a dropped reply ends the
                // refresh animation.
                swipeRefreshLayout.isRefreshing =false
                // Example: a load-more asked with cursor "A" is in flight, the user refreshes and
                // `_id` becomes ""; when the "A" reply arrives, "A" != "" and it is dropped.
                if (cursor != _id) return
                try {
                    if (RetrofitHelper.isSuccess(response!!)){

                        if (!response.body()?.list.isNullOrEmpty()){
                            // A non-empty page tells the list that more may follow, so scrolling
                            // to the end triggers another `get`.
                            rvList.loadMoreFinish(false, true)

                            if(TextUtils.isEmpty(_id))list.clear()

                            list.addAll(response.body()!!.list!!)
                            evBase.showContentView()
                            rvList.adapter?.notifyDataSetChanged()
                            // Advances the cursor; if the last record has `_id` "B", the next
                            // load-more asks for records after "B".
                            _id = list[list.size-1]._id
                        }else{
                            // An empty page ends load-more; the empty view is shown only when
                            // nothing was loaded before.
                            rvList.loadMoreFinish(true, false)
                            if(TextUtils.isEmpty(_id))evBase.showEmptyView()
                        }

                    }else{
                        // An unsuccessful reply shows the retry view whether it was a first or a
                        // later page.
                        rvList.loadMoreFinish(true, false)
                        evBase.showRetryView()
                    }
                }catch (e:Exception){
                    rvList.loadMoreFinish(true, false)
                    XLog.w("",e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    evBase.showRetryView()
                }
            }

            // Unlike `onResponse`, no cursor check is made before updating the views.
            override fun onFailure(call: Call<ApiDoorLog>?, t: Throwable?) {
                swipeRefreshLayout.isRefreshing =false
                rvList.loadMoreFinish(true, false)
                // A failed later page keeps the records already loaded.
                if(TextUtils.isEmpty(_id))evBase.showRetryView()
                TipsUtil.showFailure()
                XLog.w("",t)
            }
        })
    }



    /**
     * Requests the page after the current cursor, so it relies on `_id` having been advanced by
     * the previous reply.
     */
    private val mLoadMoreListener = SwipeMenuRecyclerView.LoadMoreListener { get() }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_lock_record,parent,false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val itemView = holder.itemView
            // The row is rebuilt from `list` on each bind, so positions must stay in step with the
            // last `notifyDataSetChanged`.
            val item = list[position]

            //开门日期
            itemView.findViewById<TextView>(R.id.mTvDescription).text = item.openDoorDate + " " + item.openType
            //开门人
            itemView.findViewById<TextView>(R.id.mTvName).text = item.operator
            //图片
            ImageLoaderUtils.loadImageViewHolder(this@LockRecordActivity,item.pic,itemView.findViewById<ImageView>(R.id.mImg),R.mipmap.pic_xinximorentu_214x214,R.mipmap.pic_xinximorentu_214x214)
        }
    }
}
