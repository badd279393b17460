/*
 * Shows a paged, searchable list of the households in one room, fetched through
 * DoorService.householdList. onRefresh resets pageIndex to 1 and calls get, and the load-more
 * listener increments pageIndex and calls get, so both paths share pageIndex, mSearch and list.
 * The reply in get either replaces list (page 1) or appends to it, then tells ListAdapter to
 * redraw and switches evBase between the loading, content, empty and retry views. Pull-to-refresh,
 * typing in the search box, the retry view and a local broadcast all lead to onRefresh.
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
import android.view.Menu
import android.view.View
import android.view.ViewGroup

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiHouseholdList
import com.brivaria.client.retrofit.service.DoorService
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

class HouseholdsActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read from the "roomIdx" extra, defaulting to 0; it filters every list request and is passed
     * on to AddHouseholdActivity.
     */
    var roomId: Int = 0

    /**
     * The launching screen's household id, forwarded unchanged to AddHouseholdActivity and
     * HouseHoldInfoActivity; it is distinct from each row's own houseHoldId.
     */
    var houseHoldId: Int = 0

    /**
     * Page number starting at 1; get reads it both when it sends a request and, on the reply, to
     * choose between replacing and appending rows.
     */
    var pageIndex = 1

    /**
     * The rows on screen. ListAdapter reads this list directly, so each change must be followed by
     * a notify call.
     */
    var list: MutableList<ApiHouseholdList.Page.Household> = mutableListOf()

    /**
     * Current search text, updated on every edit; it is sent with each request and compared again
     * when the reply arrives.
     */
    var mSearch = ""

    lateinit var broadcastReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extras must be read before initView, because initView ends in onRefresh, which sends
        // roomId.
        roomId = intent.getIntExtra("roomIdx", 0)
        houseHoldId = intent.getIntExtra("houseHoldId", 0)
        setContentView(R.layout.activity_households)
        initToolbar("住户管理")
        initView()

        // Any local broadcast whose action is this activity's simple class name reloads the list
        // from page 1. onDestroy unregisters it.
        broadcastReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent?) {
                onRefresh()
            }

        }
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadcastReceiver, IntentFilter(javaClass.simpleName))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Reuses the first item of the shared common menu, retitled, to open the add-household
        // screen.
        menuInflater?.inflate(R.menu.menu_common, menu)
        menu?.findItem(R.id.menu_item1)?.apply {
            title = "添加住户"
            setOnMenuItemClickListener {
                AddHouseholdActivity.start(this@HouseholdsActivity, roomId, this@HouseholdsActivity.houseHoldId)
                true
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)
        // The retry view's refresh click reloads from page 1.
        evBase.setHolder(ExceptionBaseViewHolder(this)).setOnClickRefresh(View.OnClickListener {
            onRefresh()
        })

        rvList.run {
            layoutManager = LinearLayoutManager(this@HouseholdsActivity)
            adapter = ListAdapter()
            setLoadMoreListener(mLoadMoreListener)
            // The library footer is driven by the loadMoreFinish(dataEmpty, hasMore) calls in get.
            useDefaultLoadMore()
            addItemDecoration(GridDividerItemDecoration(1, ContextCompat.getColor(this@HouseholdsActivity, R.color.divider)))
        }

        mEtSearch.addTextChangedListener(object : TextWatcher {
            // Each edit restarts from page 1 with the new text. A reply still in flight for the
            // old text is then dropped by the check in onResponse.
            override fun afterTextChanged(s: Editable?) {
                mSearch = s.toString()
                onRefresh()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        mTvCancel.setOnClickListener {
            // Clearing the text fires afterTextChanged, so the unfiltered list reloads as well.
            mEtSearch.setText("")
        }

        // Initial load of page 1.
        onRefresh()
    }

    override fun onRefresh() {
        // A pull-to-refresh already shows its own spinner, so the full-screen loading view is only
        // used for the other triggers.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }
        // Resetting to 1 makes the reply replace list instead of appending to it.
        pageIndex = 1
        get()
    }

    private fun get() {
        // A reply counts only while its page and search text are still the ones shown.
        val page = pageIndex
        val search = mSearch
        RetrofitHelper.service(DoorService::class.java)
                .householdList(roomId, mSearch, pageIndex)
                .enqueue(object : Callback<ApiHouseholdList> {

                    override fun onFailure(call: Call<ApiHouseholdList>, t: Throwable) {
                        swipeRefreshLayout.isRefreshing = false
                        // (true, false) tells the footer that loading ended with no more data.
                        rvList.loadMoreFinish(true, false)
                        // A failed later page keeps the rows already loaded.
                        if (pageIndex == 1) evBase.showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiHouseholdList>, response: Response<ApiHouseholdList>) {
                        // The spinner stops even for a stale reply that is then ignored.
                        swipeRefreshLayout.isRefreshing = false
                        if (page != pageIndex || search != mSearch) return
                        try {
                            if (RetrofitHelper.isSuccess(response)) {
                                // A missing page is treated as an error; an empty list ends paging
                                response.body()?.page!!.list?.takeIf { it.isNotEmpty() }?.apply {
                                    // For example, page 2 returning 20 rows gives
                                    // loadMoreFinish(false, true), so the footer can still request
                                    // page 3.
                                    rvList.loadMoreFinish(false, isNotEmpty())
                                    if (pageIndex == 1) {
                                        // Page 1 replaces the rows and later pages append. With 20
                                        // rows on page 1 and 20 on page 2, list holds 40.
                                        list.clear()
                                    }
                                    list.addAll(response.body()!!.page!!.list!!)
                                    evBase.showContentView()
                                    rvList.adapter?.notifyDataSetChanged()
                                } ?: run {
                                    // A null or empty list stops paging. On page 1 the empty view
                                    // is shown; on later pages the loaded rows stay.
                                    rvList.loadMoreFinish(true, false)
                                    if (pageIndex == 1) {
                                        evBase.showEmptyView()
                                    }
                                }
                            } else {
                                // When RetrofitHelper.isSuccess rejects the reply, the retry view
                                // is shown whatever page was requested.
                                evBase.showRetryView()
                                rvList.loadMoreFinish(true, false)
                            }
                        } catch (e: Exception) {
                            // Any exception thrown while applying the reply gets a toast and the
                            // retry view instead of reaching the callback's caller.
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            evBase.showRetryView()
                            rvList.loadMoreFinish(true, false)
                        }
                    }
                })
    }

    private val mLoadMoreListener = SwipeMenuRecyclerView.LoadMoreListener {
        // The next page's reply is appended to list.
        pageIndex++
        get()
    }


    companion object {
        fun start(context: Context, roomId: Int?, houseHoldId: Int) {
            val intent = Intent(context, HouseholdsActivity::class.java)
            // These keys must match the ones onCreate reads.
            intent.putExtra("roomIdx", roomId)
            intent.putExtra("houseHoldId", houseHoldId)
            context.startActivity(intent)
        }
    }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        /**
         * customerType is 1-based: value 1 maps to index 0 (业主), and value 4 maps to 租客.
         */
        val customerTypes = arrayOf("业主", "家人", "代理人", "租客", "临时客人")
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_text_two, parent, false))
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            holder.itemView.run {
                list[position]?.apply {
                    // For a name "A" with customerType 1 this builds "A（业主）". The span runs from
                    // name.length to the end, so only the bracketed type is tinted.
                    val message = SpannableStringBuilder("${name}（${customerTypes[customerType - 1]}）")
                    message.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@HouseholdsActivity, R.color.colorPrimary)), name.length, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    tvItemText.text = message
                    // A createDate longer than 10 characters is cut to its first 10; a shorter one
                    // is shown whole.
                    tvItemText2.text = "入住时间：${if (createDate!!.length > 10) createDate!!.substring(0, 10) else createDate}"
                    tvItemText3.text = "门禁卡：$totalDoorCardNumber"

                    setOnClickListener {
                        // Passes the row's own houseHoldId and card count together with the
                        // activity's houseHoldId.
                        HouseHoldInfoActivity.start(this@HouseholdsActivity, houseHoldId!!,totalDoorCardNumber!!,this@HouseholdsActivity.houseHoldId)
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }
}
