/*
 * Lists the current user's authorization records, showing the creation and expiry date of each,
 * fetched through UserService.opendoorAuthList. onCreate points the swipe gesture and the retry
 * and empty buttons of evBase at onRefresh, then calls it once for the first load. onRefresh
 * enqueues the request, and its callback chooses among evBase's loading, retry, empty and content
 * states. On success the callback replaces the `list` field, which the inner ListAdapter reads for
 * its row count and its row text.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiAuthList
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder

import kotlinx.android.synthetic.main.activity_authorization_record.*
import kotlinx.android.synthetic.main.item_authorization.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AuthorizationRecordActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AuthorizationRecordActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authorization_record)
        initToolbar("授权记录")
        // Both the retry button and the empty button run onRefresh, so either one sends the
        // request again.
        evBase.holder = ExceptionBaseViewHolder(this)
        evBase.holder.setOnClickRefresh(View.OnClickListener {
            onRefresh()
        })
        evBase.holder.setOnClickEmpty(View.OnClickListener {
            onRefresh()
        })
        swipeRefreshLayout.setOnRefreshListener(this)
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = ListAdapter()
        // On the first load the swipe spinner is not active, so onRefresh shows the full loading
        // view.
        onRefresh()
    }

    override fun onRefresh() {
        // A swipe gesture already shows its own spinner, so the loading view appears only when the
        // refresh comes from a button or the first load.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }
        RetrofitHelper.service(UserService::class.java)
                .opendoorAuthList()
                .enqueue(object : Callback<ApiAuthList> {
                    override fun onFailure(call: Call<ApiAuthList>, t: Throwable) {
                        // The spinner is cleared in both callbacks, so a pull never keeps spinning
                        // after the request ends.
                        swipeRefreshLayout.isRefreshing = false
                        evBase.showRetryView()
                    }

                    override fun onResponse(call: Call<ApiAuthList>, response: Response<ApiAuthList>) {
                        swipeRefreshLayout.isRefreshing = false
                        val body = response.body()
                        // A missing body makes `body?.code` null, which is also != 0. For example,
                        // code 1 or a null body shows retry, code 0 with 3 entries shows 3 rows,
                        // and code 0 with an empty or null list shows the empty view.
                        if (body?.code != 0) {
                            evBase.showRetryView()
                        } else {
                            if (body!!.list != null && body!!.list!!.isNotEmpty()) {
                                evBase.showContentView()
                                // The whole list is replaced, so notifyDataSetChanged redraws
                                // every row rather than applying a diff.
                                list = body!!.list
                                rvList.adapter?.notifyDataSetChanged()
                            } else {
                                evBase.showEmptyView()
                            }
                        }
                    }
                })
    }

    /**
     * Holds the rows the adapter displays. It is null until the first successful response.
     */
    var list: List<ApiAuthList.Auth>? = null

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(LayoutInflater.from(this@AuthorizationRecordActivity).inflate(R.layout.item_authorization, parent, false));
        }

        override fun getItemCount(): Int {
            // A null list counts as zero rows, so onBindViewHolder is not called before data
            // arrives.
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val itemView = holder.itemView
            // The `!!` holds because a non-zero item count implies the list was set.
            val x = list!![position]
            itemView.mTvSubTitle.text = "创建时间:${x.createDate}"
            itemView.mTvTitle.text = "到期时间:${x.expireDate}"
        }
    }
}
