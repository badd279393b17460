/*
 * Shows a titled screen with a pull-to-refresh list and an add menu item that opens
 * AddSurveillanceSystemActivityOne. onCreate sets the layout and toolbar before initView wires the
 * refresh listener, the exception view holder and the list's layout manager, since those views
 * only exist once the content view is set.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu

import com.brivaria.client.R
import com.brivaria.client.view.exception.CardExceptionViewHolder
import kotlinx.android.synthetic.main.activity_surveillance_system.*

/**
 * 视频监控
 *
 */
class SurveillanceSystemActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_surveillance_system)
        initToolbar("视频监控")

        initView()
    }

    // Reuses the shared common menu and retitles its first item; the listener returns true so the
    // click counts as handled.
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater?.inflate(R.menu.menu_common, menu)
        val item = menu?.findItem(R.id.menu_item1)
        item?.title = "添加"
        item?.setOnMenuItemClickListener {
            AddSurveillanceSystemActivityOne.start(this@SurveillanceSystemActivity)
            true
        }

        return super.onCreateOptionsMenu(menu)
    }

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)
        evBase.setHolder(CardExceptionViewHolder(this))
                .setOnClickRefresh{

                }

        rvList.apply {
            layoutManager = LinearLayoutManager(this@SurveillanceSystemActivity)
        }

    }

    override fun onRefresh() {
        // A pull gesture already shows its own spinner, so the full-screen loading view is used
        // only when refresh is triggered another way.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SurveillanceSystemActivity::class.java))
        }
    }
}
