/*
 * Shows the access cards registered to one building's household in a pull-to-refresh list. `start`
 * packs a `Building` into the intent, `onCreate` reads it back, wires the views and calls
 * `onRefresh` at once. `onRefresh` requests the cards by the household id and moves `evBase`
 * between its loading, empty, retry and content states. Fetched cards go into `list`, which the
 * inner `ListAdapter` reads for its size and items, so `list` has to be replaced before
 * `notifyDataSetChanged` is called.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiBuildingList.Page.Building
import com.brivaria.client.retrofit.entity.ApiCard
import com.brivaria.client.retrofit.entity.ApiCard.Page.Card
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.CardExceptionViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import kotlinx.android.synthetic.main.activity_card_management.*
import kotlinx.android.synthetic.main.item_card.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CardManagementActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read from the intent extra in `onCreate`; its `houseHoldId` is the key for every card
     * request.
     */
    var building: Building? = null

    /**
     * Stays null until the first successful load; the adapter reports zero items while it is null.
     */
    var list: List<Card>? = null//列表数据

    companion object {

        fun start(context: Context, body: Building?) {
            val intent = Intent(context, CardManagementActivity::class.java)
            // The key "body" must match the one passed to `getParcelableExtra` in `onCreate`.
            intent.putExtra("body", body)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_management)
        building = intent.getParcelableExtra("body")
        initToolbar("我的门禁卡")
        initView()
        // Loads as soon as the screen opens; the swipe layout is not refreshing yet, so the full
        // loading view is shown.
        onRefresh()
    }

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)
        // The retry button on the exception view reruns the same request as a pull-down.
        evBase.setHolder(CardExceptionViewHolder(this))
                .setOnClickRefresh(View.OnClickListener {
                    onRefresh()
                })
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = ListAdapter()
    }

    override fun onRefresh() {
        //非下拉刷新时显示加载视图
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }
        RetrofitHelper.service(DoorService::class.java)
                .doorcard(building!!.houseHoldId!!)
                .enqueue(object : Callback<ApiCard> {
                    override fun onFailure(call: Call<ApiCard>?, t: Throwable?) {
                        // The spinner is stopped in both callbacks; otherwise it would keep
                        // spinning after the request ends.
                        swipeRefreshLayout.isRefreshing = false
                        evBase.showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiCard>?, response: Response<ApiCard>?) {
                        swipeRefreshLayout.isRefreshing = false
                        try {
                            when (RetrofitHelper.isSuccess(response!!)) {
                                true -> {
                                    // The `== true` is needed because the chain is nullable. A
                                    // null page or list is not treated as empty; it reaches the
                                    // `!!` below, and the resulting exception is caught and shown
                                    // as the retry view.
                                    if (response.body()?.page?.list?.isEmpty() == true) {
                                        evBase.showEmptyView()
                                        return
                                    }
                                    evBase.showContentView()
                                    // `filterNotNull` drops null entries, so the adapter can index
                                    // items without null checks.
                                    this@CardManagementActivity.list = response.body()!!.page!!.list!!.filterNotNull()
                                    rvList.adapter?.notifyDataSetChanged()
                                }
                                else -> evBase.showRetryView()
                            }
                        } catch (e: Exception) {
                            // This also catches the exceptions thrown by the `!!` on a null
                            // response or body.
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            evBase.showRetryView()
                        }
                    }
                })
    }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_card, parent, false))
        }

        override fun getItemCount(): Int {
            return this@CardManagementActivity.list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            // `cardType` is used as the index into these labels, e.g. `cardType` 1 with number
            // 1234 shows "CPU卡 1234".
            val card = arrayOf("IC卡", "CPU卡", "银行卡", "居住证", "羊城通", "其他")
            val item = list!![position]
            with(holder.itemView) {
                tvCardID.text = "${card[item.cardType!!]} ${item.cardNumber}"
                // Status 0 uses the normal colour, 1 the primary colour, and 2 and 3 share the
                // secondary text colour.
                when (item.authStatus) {
                    0 -> {
                        tvState.text = "正常"
                        tvState.setTextColor(ContextCompat.getColor(this@CardManagementActivity, R.color.normal))
                    }
                    1 -> {
                        tvState.text = "已过期"
                        tvState.setTextColor(ContextCompat.getColor(this@CardManagementActivity, R.color.colorPrimary))
                    }
                    2 -> {
                        tvState.text = "已禁用"
                        tvState.setTextColor(ContextCompat.getColor(this@CardManagementActivity, R.color.textSecondary))
                    }
                    3 -> {
                        tvState.text = "已注销"
                        tvState.setTextColor(ContextCompat.getColor(this@CardManagementActivity, R.color.textSecondary))
                    }
                }
                tvTime.text = "开卡时间:${item.createCardDate}"
                tvUserName.text = "开卡用户:${item.houseHoldName}"
                tvValidityPeriod.text = "有效期:${item.expireDate}"
            }


        }
    }
}
