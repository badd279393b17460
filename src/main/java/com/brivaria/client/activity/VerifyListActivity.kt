/*
 * Fetches the applications for one room and household from DoorService.verifyList and lists them,
 * each row showing the applicant's name, phone number, application time and a coloured status. The
 * ExceptionView evBase switches between loading, empty, retry and content states, and both the
 * swipe layout and the retry button run onRefresh. A successful, non-empty response is stored in
 * the list field and ListAdapter is told to redraw; the adapter reads that field directly for its
 * count and rows. Tapping a pending or approved row opens VerifyInfoActivity for that record.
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
import android.widget.ImageView
import android.widget.TextView
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiVerifyList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.CardExceptionViewHolder
import com.brivaria.client.view.exception.ExceptionView
import com.brivaria.client.widgets.itemDecoration.GridDividerItemDecoration
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * onCreate reads both ids back; if either extra is absent it becomes -1, and that value is
         * still passed to verifyList.
         */
        fun start(context: Context, roomId: Int, houseHoldId: Int) {
            val intent = Intent(context, VerifyListActivity::class.java)
            intent.putExtra("roomId", roomId)
            intent.putExtra("houseHoldId", houseHoldId)
            context.startActivity(intent)
        }
    }

    /**
     * Stays null until the first successful non-empty response, and getItemCount reports 0 rows
     * until then. Each such response replaces it wholesale.
     */
    var list: List<ApiVerifyList.Page.Verify>? = null

    var roomId = -1
    var houseHoldId = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The notice layout is reused here, so it must contain swipeRefreshLayout, evBase and
        // rvList for the lookups below.
        setContentView(R.layout.activity_notice)
        initToolbar("审核住户")
        roomId = intent.getIntExtra("roomId", -1)
        houseHoldId = intent.getIntExtra("houseHoldId", -1)
        initView()
    }

    private fun initView() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        // Tapping retry on the error view reruns the same request that a pull gesture triggers.
        findViewById<ExceptionView>(R.id.evBase).setHolder(CardExceptionViewHolder(this))
            .setOnClickRefresh(View.OnClickListener {
                onRefresh()
            })
        // The empty state is given its own image and a "no residents" caption.
        findViewById<ExceptionView>(R.id.evBase).holder.mEmptyView.findViewById<ImageView>(R.id.imageView)
            .setImageResource(R.mipmap.ic_wuyaoshi_298x298)
        findViewById<ExceptionView>(R.id.evBase).holder.mEmptyView.findViewById<TextView>(R.id.textView2).text =
            "暂无住户"

        findViewById<SwipeMenuRecyclerView>(R.id.rvList).addItemDecoration(
            GridDividerItemDecoration(
                1, ContextCompat.getColor(
                    this,
                    R.color.divider
                )
            )
        )
        findViewById<SwipeMenuRecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this)
        findViewById<SwipeMenuRecyclerView>(R.id.rvList).adapter = ListAdapter()

        // The first load runs after the adapter is attached, so notifyDataSetChanged in the
        // callback reaches it.
        onRefresh()
    }

    override fun onRefresh() {
        // During a pull gesture the swipe spinner already shows progress, so the full loading view
        // appears only when that spinner is not running.
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            findViewById<ExceptionView>(R.id.evBase).showLoadingView()
        }
        RetrofitHelper.service(DoorService::class.java).verifyList(
            roomId,
            houseHoldId
        )
            .enqueue(object : Callback<ApiVerifyList> {
                override fun onFailure(call: Call<ApiVerifyList>, t: Throwable) {
                    // Both callbacks clear the swipe spinner first, so it stops whatever the
                    // outcome.
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    findViewById<ExceptionView>(R.id.evBase).showRetryView()
                    TipsUtil.showFailure()
                    XLog.w("",t)
                }

                override fun onResponse(call: Call<ApiVerifyList>, response: Response<ApiVerifyList>) {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    try {
                        if (RetrofitHelper.isSuccess(response)) {
                            // The safe-call chain makes this true only for an explicit empty list.
                            // A missing page or list gives null and falls to the else branch,
                            // where the !! below throws and the catch turns it into the retry
                            // view.
                            if (response.body()?.page?.list?.isEmpty() == true) {
                                findViewById<ExceptionView>(R.id.evBase).showEmptyView()
                            } else {
                                findViewById<ExceptionView>(R.id.evBase).showContentView()
                                list = response.body()!!.page!!.list!!
                                findViewById<SwipeMenuRecyclerView>(R.id.rvList).adapter?.notifyDataSetChanged()
                            }
                        } else {
                            findViewById<ExceptionView>(R.id.evBase).showRetryView()
                        }
                    } catch (e: Exception) {
                        XLog.w("",e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                        findViewById<ExceptionView>(R.id.evBase).showRetryView()
                    }
                }
            })
    }

    /**
     * Inner, so it can read the activity's list field and layoutInflater.
     */
    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(
                layoutInflater.inflate(
                    R.layout.item_verify_list,
                    parent, false
                )
            )
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            // list is non-null here, because getItemCount returns 0 while it is null and no row is
            // bound.
            val verify = list!![position]
            holder.itemView.findViewById<TextView>(R.id.tvItemText).text = verify.name
            holder.itemView.findViewById<TextView>(R.id.tvItemText2).text = "手机号码：${verify.mobile}"
            holder.itemView.findViewById<TextView>(R.id.tvItemText3).text = "申请时间：${verify.createDate}"
            // applyStatus 0 is shown as pending, 1 as approved and 2 as not approved, each with
            // its own colour.
            when (verify.applyStatus) {
                0 -> {
                    holder.itemView.findViewById<TextView>(R.id.mTvStatus).text = "待审核"
                    holder.itemView.findViewById<TextView>(R.id.mTvStatus).setTextColor(
                        ContextCompat.getColor(
                            this@VerifyListActivity,
                            R.color.appYellow
                        )
                    )
                    // A pending record opens the detail screen with its approve and refuse buttons
                    // visible.
                    holder.itemView.setOnClickListener {
                        VerifyInfoActivity.start(this@VerifyListActivity, verify)
                    }
                }
                1 -> {
                    holder.itemView.findViewById<TextView>(R.id.mTvStatus).text = "已通过"
                    holder.itemView.findViewById<TextView>(R.id.mTvStatus).setTextColor(
                        ContextCompat.getColor(
                            this@VerifyListActivity,
                            R.color.textSecondary
                        )
                    )
                    // An approved record also opens the detail screen, where applyStatus 1 hides
                    // both buttons, so the screen is read-only.
                    holder.itemView.setOnClickListener {
                        VerifyInfoActivity.start(this@VerifyListActivity, verify)
                    }
                }
                2 -> {
                    holder.itemView.findViewById<TextView>(R.id.mTvStatus).text = "未通过"
                    holder.itemView.findViewById<TextView>(R.id.mTvStatus).setTextColor(
                        ContextCompat.getColor(
                            this@VerifyListActivity,
                            R.color.colorPrimary
                        )
                    )
                    // recycled holders may still carry a listener for another resident
                    holder.itemView.setOnClickListener(null)
                }
            }
        }
    }
}
