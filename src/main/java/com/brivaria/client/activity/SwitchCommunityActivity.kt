/*
 * Lists the user's buildings fetched from DoorService and lets them pick one as the current
 * community. onCreate attaches CommunityAdapter, which reads the activity's list field, and then
 * calls onRefresh. The network callback fills list and notifies the adapter, or switches evBase to
 * its empty or retry state. Tapping a row writes the room and estate ids into the first stored
 * RConifg, updates BuildingHelper, broadcasts to the two fragments by their simple class names and
 * closes the screen.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brivaria.client.Helper.BuildingHelper
import com.brivaria.client.R
import com.brivaria.client.fragment.MessageFragment
import com.brivaria.client.fragment.PortkeysFragment
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.PortkeysExceptionViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import kotlinx.android.synthetic.main.activity_switch_community.*
import kotlinx.android.synthetic.main.item_community.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 切换社区
 */
class SwitchCommunityActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until the first successful response, and the adapter reports zero rows while it is
     * null. Each successful load replaces it wholesale, with null entries dropped.
     */
    var list: List<ApiBuildingList.Page.Building>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_community)
        initToolbar("切换社区")
        rvCommunity.apply {
            layoutManager = LinearLayoutManager(this@SwitchCommunityActivity)
            adapter = CommunityAdapter()
        }
        swipeRefreshLayout.setOnRefreshListener(this)
        // The empty state sends the user to apply for check-in, and retry re-runs the same load.
        evBase.setHolder(PortkeysExceptionViewHolder(this))
        evBase.holder
                .setOnClickRefresh { onRefresh() }
                .setOnClickEmpty {
                    ApplyCheckInActivity.start(this)
                }
        onRefresh()
    }

    override fun onRefresh() {
        // The pull gesture already shows a spinner, so the loading view covers only the first load
        // from onCreate and retry taps.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }

        RetrofitHelper.service(DoorService::class.java).buildingList()
                .enqueue(object : Callback<ApiBuildingList> {
                    override fun onFailure(call: Call<ApiBuildingList>?, t: Throwable?) {
                        // Both callbacks stop the spinner first, so it is cleared whatever the
                        // outcome.
                        swipeRefreshLayout.isRefreshing = false
                        evBase.showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiBuildingList>?, response: Response<ApiBuildingList>) {
                        swipeRefreshLayout.isRefreshing = false
                        try {
                            if (RetrofitHelper.isSuccess(response)) {
                                val page = response.body()?.page
                                // The safe calls make a missing body, a missing page and an empty
                                // list all count as empty; list keeps its earlier value in that
                                // case.
                                if (page?.list.isNullOrEmpty()) {
                                    evBase.showEmptyView()
                                } else {
                                    // The assertions hold because of the check above. Any
                                    // exception thrown while updating falls to the catch, which
                                    // shows the retry view.
                                    list = response.body()!!.page!!.list!!.filterNotNull()
                                    evBase.showContentView()
                                    rvCommunity.adapter?.notifyDataSetChanged()
                                }
                            } else {
                                evBase.showRetryView()
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            evBase.showRetryView()
                        }
                    }
                })

    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SwitchCommunityActivity::class.java))
        }
    }

    inner class CommunityAdapter : RecyclerView.Adapter<SimpleViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_community, parent, false))
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            holder.itemView.apply {
                // Positions come from getItemCount, so list is non-null whenever a row is bound.
                val item = list!![position]
                tvEstateName.text = item.estateName
                // The assertion throws if customerType is null. Values outside 1 to 5 leave tvType
                // untouched.
                when (item.customerType!!) {
                    1 -> findViewById<TextView>(R.id.tvType).text = "( 业主 )"
                    2 -> findViewById<TextView>(R.id.tvType).text = "( 家人 )"
                    3 -> findViewById<TextView>(R.id.tvType).text = "( 代理人 )"
                    4 -> findViewById<TextView>(R.id.tvType).text = "( 租客 )"
                    5 -> findViewById<TextView>(R.id.tvType).text = "( 临时客人 )"
                }
                // Only the row whose roomId matches the building currently held by BuildingHelper
                // shows the check mark; for example, the building chosen on an earlier visit is
                // marked.
                mImgPitchOn.visibility = if (BuildingHelper.get().roomId == item.roomId) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                tvPosition.text = item.position
                this.setOnClickListener {
                    // The choice is saved in a Realm transaction. If no RConifg exists, nothing is
                    // saved, but BuildingHelper is still updated below.
                    mRealm.executeTransaction {
                        val conifg = mRealm.where(RConifg::class.java).findFirst()
                        conifg?.roomId = item.roomId
                        conifg?.currentEstateId = item.estateId
                    }
                    BuildingHelper.update(item)
                    // The intent actions are the fragments' simple class names, so receivers must
                    // register for those same strings to reload.
                    LocalBroadcastManager.getInstance(applicationContext)
                            .sendBroadcast(Intent(PortkeysFragment::class.java.simpleName))
                    LocalBroadcastManager.getInstance(applicationContext)
                            .sendBroadcast(Intent(MessageFragment::class.java.simpleName))
                    // Finishes only after saving and broadcasting, returning to the previous
                    // screen.
                    this@SwitchCommunityActivity.finish()
                }
            }


        }

    }

}
