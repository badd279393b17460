/*
 * Shows one room's households in a paged list that can be filtered by search text, and lets the
 * user tap a row to ask the server to enable notices for that household. onCreate reads the room
 * id, builds the views and registers a local broadcast receiver. onRefresh resets pageIndex to 1
 * and calls get(), which requests that page through DoorService; the load-more listener bumps
 * pageIndex and calls get() again. Replies fill the shared list that ListAdapter renders. A row
 * tap calls UserService.enablenotice and then onRefresh, so the rows are reloaded from the server.
 */
package com.brivaria.client.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiHouseholdList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.brivaria.client.widgets.itemDecoration.GridDividerItemDecoration
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import kotlinx.android.synthetic.main.activity_households.*
import kotlinx.android.synthetic.main.item_text_two.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EnablenoticeActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    companion object {
        /**
         * A null roomId reaches onCreate as the default 0.
         */
        fun start(context: Context, roomId: Int?) {
            val intent = Intent(context, EnablenoticeActivity::class.java)
            intent.putExtra("roomIdx", roomId)
            context.startActivity(intent)

        }
    }

    /**
     * Room whose households are listed; sent with every page request.
     */
    var roomId = 0
    /**
     * Page number sent to the server, counting from 1. onRefresh sets it back to 1 and each
     * load-more adds one.
     */
    var pageIndex: Int =1
     /**
      * Rows backing ListAdapter. A non-empty page 1 replaces its contents, and later pages are
      * appended to it.
      */
     var list: MutableList<ApiHouseholdList.Page.Household> = ArrayList()
    /**
     * Current search text sent with each request. The text watcher updates it, and get() compares
     * it against the value captured at request time.
     */
    var mSearch=""
    lateinit var broadcastReceiver: BroadcastReceiver
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomId = intent.getIntExtra("roomIdx", 0)
        setContentView(R.layout.activity_households)
        initToolbar("实时通话")
        initView()
        // Any local broadcast whose action equals this class's simple name reloads the list from
        // page 1. onDestroy unregisters it.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
               onRefresh()
            }
        }
        // The filter action is the activity's simple class name, so any sender must use that exact
        // string to trigger a reload.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadcastReceiver, IntentFilter(javaClass.simpleName))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
    }

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)
        evBase.setHolder(ExceptionBaseViewHolder(this)).setOnClickRefresh(View.OnClickListener {
            onRefresh()
        })
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = ListAdapter()
        // Reaching the end of the list runs mLoadMoreListener, which asks for the next page.
        rvList.setLoadMoreListener(mLoadMoreListener)
        rvList.useDefaultLoadMore()
        rvList.addItemDecoration(GridDividerItemDecoration(1, ContextCompat.getColor(this, R.color.divider)))
        // Each edit stores the new text and reloads from page 1. Replies for older text are then
        // dropped by the check in onResponse.
        mEtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                mSearch=s.toString()
               onRefresh()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // Clearing the field fires afterTextChanged, which reloads the unfiltered list.
        mTvCancel.setOnClickListener {
            mEtSearch.setText("")
        }
        onRefresh()
    }

    override fun onRefresh() {
        // During a swipe the layout already shows its own spinner, so the full loading view is
        // shown only for other refreshes.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }
        pageIndex = 1
        get()
    }

    private fun get() {
        // A reply counts only while its page and search text are still the ones shown.
        val page = pageIndex
        val search = mSearch
        // The server filters by roomId and search text and returns a single page.
        RetrofitHelper.service(DoorService::class.java).householdList(roomId,mSearch, pageIndex).enqueue(
                object : Callback<ApiHouseholdList> {
                    override fun onFailure(call: Call<ApiHouseholdList>?, t: Throwable?) {
                        swipeRefreshLayout.isRefreshing = false
                        // Ends the current load-more; false as the second argument tells the list
                        // not to expect further pages.
                        rvList.loadMoreFinish(true, false)
                        // A failed later page keeps the rows already loaded.
                        if (pageIndex == 1) evBase.showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiHouseholdList>?, response: Response<ApiHouseholdList>?) {
                        swipeRefreshLayout.isRefreshing = false
                        if (page != pageIndex || search != mSearch) return
                        try {
                            if (RetrofitHelper.isSuccess(response!!)) {
                                // An empty or missing page ends paging. The empty view appears
                                // only when page 1 comes back with no rows.
                                if (response.body()?.page!!.list.isNullOrEmpty()) {
                                    rvList.loadMoreFinish(true, false)
                                    if (pageIndex == 1) {
                                        evBase.showEmptyView()
                                    }
                                } else {
                                    // A non-empty page keeps load-more enabled, so scrolling to
                                    // the end requests the next page.
                                    rvList.loadMoreFinish(false, true)
                                    // Clearing only on page 1 makes a refresh replace the rows,
                                    // while later pages append. For example, page 2 with 10 rows
                                    // grows 10 rows into 20.
                                    if (pageIndex == 1)
                                        list.clear()

                                    list.addAll(response.body()!!.page!!.list!!)
                                    evBase.showContentView()
                                    rvList.adapter?.notifyDataSetChanged()

                                }

                            } else {
                                evBase.showRetryView()
                                rvList.loadMoreFinish(true, false)
                            }
                        } catch (e: Exception) {
                            // A null response, body or page makes the !! operators throw, which
                            // lands here and shows the retry view.
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            evBase.showRetryView()
                            rvList.loadMoreFinish(true, false)
                        }
                    }
                })
    }
    /**
     * Bumps the page before fetching, so a reply counts only if pageIndex has not moved again in
     * the meantime.
     */
    private val mLoadMoreListener = SwipeMenuRecyclerView.LoadMoreListener { // 加载更多的监听。
        pageIndex += 1
        get()
    }
    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        /**
         * Indexed by customerType minus one, so customerType runs from 1 to 5; for example, 3
         * picks the entry at index 2. Values outside that range throw when a row is bound.
         */
        val customerTypes = arrayOf("业主","家人","代理人","租客","临时客人")
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_text_two, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            with(holder.itemView) {
                    val item = list[position]
                item?.let {
                    // The label is the name followed by the customer type in full-width brackets.
                    val builder = SpannableStringBuilder("${item.name}（${customerTypes[item.customerType-1]}）")
                    // The span runs from the end of the name to the end of the text, so only the
                    // bracketed type is coloured. With a three-character name, colouring starts at
                    // index 3.
                    builder.setSpan(ForegroundColorSpan(ContextCompat.getColor( this@EnablenoticeActivity, R.color.colorPrimary)),
                            item.name.length, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    tvItemText.text = builder
                    ivrrrr.visibility=View.GONE
                    cbS.visibility=View.VISIBLE
                    // The checkbox mirrors the stored enableNotice flag: 0 leaves it unchecked and
                    // any other value checks it.
                    if(item.enableNotice==0){
                        cbS.isChecked=false
                    }else{
                        cbS.isChecked=true
                    }
                    // Keeps at most the first 10 characters of createDate. A 19-character value is
                    // cut to 10, and shorter values are shown whole.
                    tvItemText2.text="入住时间："+(if(item.createDate!!.length>10){
                        item.createDate!!.substring(0,10)
                    }else{
                        item.createDate!!.substring(0,item.createDate!!.length)
                    })
                    tvItemText3.text="门禁卡："+item.totalDoorCardNumber
                    setOnClickListener {
                        // The box is ticked before the request returns; the onRefresh after the
                        // reply reloads every row from the server, resetting each box to the
                        // stored enableNotice, and a network failure resets this box.
                        it.cbS.isChecked=true
                        val progressDialog = DialogUtils.showProgressDialog(this@EnablenoticeActivity, "请稍候...")

                            val service = RetrofitHelper.service(UserService::class.java)
                        // Requires a non-null houseHoldId; a null one throws inside the click
                        // handler before any request is sent.
                        service.enablenotice(item.houseHoldId!!).enqueue(object : Callback<ApiGeneral> {
                            override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                                ToastUtils.showShort("发生网络错误")
                                XLog.d("",t)
                                progressDialog.dismiss()
                                // Nothing changed on the server, so the box shows the stored state again.
                                cbS.isChecked = item.enableNotice != 0
                            }

                            override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                                progressDialog.dismiss()
                                try {
                            // Any reply, success or not, shows the body's message. A null body
                            // throws, and the exception's message is shown instead.
                            ToastUtils.showShort(response.body()!!.msg)}catch (e:Exception){
                                    ToastUtils.showShort(e.message)
                                    }
                                // Reloads from page 1 after every reply, so all rows show what the
                                // server now stores.
                                onRefresh()

                            }

                        })
                        }
                }

            }
        }
    }
    }
