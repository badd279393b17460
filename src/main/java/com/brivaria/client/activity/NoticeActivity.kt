/*
 * Shows the notices of one estate as a paged list, fetched page by page through
 * DoorService.noticeList. Pull-to-refresh and the exception view's retry both call onRefresh,
 * which sets pageIndex back to 1; scrolling to the end of the list increments it. Both paths then
 * call get. The callback in get reads pageIndex to decide whether to replace or append to list,
 * which ListAdapter renders. It also switches the exception view between its loading, empty, retry
 * and content states.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiNoticeList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.CardExceptionViewHolder
import com.brivaria.client.view.exception.ExceptionView
import com.brivaria.client.widgets.itemDecoration.GridDividerItemDecoration
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import java.text.SimpleDateFormat

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NoticeActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Page asked for by the latest get call. A value of 1 means the first page, so its reply
     * replaces the list instead of appending to it.
     */
    private var pageIndex = 1
    /**
     * Sent unchanged with every request. It stays -1 when the caller passed no estateId extra.
     */
    private var estateId = -1
    /**
     * Filled by get's callback and read by ListAdapter by position. It is cleared for page 1 and
     * appended to for later pages.
     */
    var list = mutableListOf<ApiNoticeList.Page.Info>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)
        initToolbar("通知公告")
        // The key must match the one written by start in the companion object.
        this.estateId = intent.getIntExtra("estateId",-1)
        initView()
    }

    private fun initView() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        val evBase = findViewById<ExceptionView>(R.id.evBase)
        evBase.setHolder(CardExceptionViewHolder(this@NoticeActivity))
            .setOnClickRefresh { onRefresh() }
        evBase.holder.mEmptyView.apply {
            findViewById<TextView>(R.id.textView2).text = "暂无公告"
            findViewById<ImageView>(R.id.imageView).setImageResource(R.mipmap.ic_zanwuxiaoqu_298x298)
        }

        // Sets up the vertical layout, the load-more hook, the library's default load-more footer
        // and a divider in the divider colour.
        findViewById<SwipeMenuRecyclerView>(R.id.rvList).run {
            layoutManager = LinearLayoutManager(this@NoticeActivity)
            adapter = ListAdapter()
            setLoadMoreListener(mLoadMoreListener)
            useDefaultLoadMore()
            addItemDecoration(
                GridDividerItemDecoration(
                    1,
                    ContextCompat.getColor(this@NoticeActivity, R.color.divider)
                )
            )
            adapter = ListAdapter()
        }
        // Loads the first page at once. The swipe spinner is not active yet, so the full loading
        // view is shown.
        onRefresh()
    }

    override fun onRefresh() {
        // A swipe gesture already shows its own spinner. The loading view is only shown for calls
        // made from code, such as the first load or the retry click.
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            findViewById<ExceptionView>(R.id.evBase).showLoadingView()
        }
        // Refresh always restarts from the first page, so its reply clears list before adding.
        pageIndex = 1
        get()
    }

    /**
     * Property initializers run when the object is constructed, before onCreate. This listener
     * already exists when initView registers it, even though it is declared further down.
     */
    private val mLoadMoreListener = object : SwipeMenuRecyclerView.LoadMoreListener {
        override fun onLoadMore() {
            // Example: after the first page, pageIndex is 1, so the first load-more asks for page
            // 2 and the next one for page 3.
            pageIndex += 1
            get()
        }
    }

    private fun get() {
        // A reply counts only while its page is still the one asked for.
        val page = pageIndex
        RetrofitHelper.service(DoorService::class.java).noticeList(estateId,pageIndex).enqueue(object :Callback<ApiNoticeList> {
            override fun onFailure(call: Call<ApiNoticeList>?, t: Throwable?) {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                findViewById<SwipeMenuRecyclerView>(R.id.rvList).loadMoreFinish(true, false)
                // A failed later page keeps the notices already loaded.
                if (pageIndex == 1) findViewById<ExceptionView>(R.id.evBase).showRetryView()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiNoticeList>?, response: Response<ApiNoticeList>?) {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                // Example: a load-more asks for page 2, then a pull-to-refresh sets pageIndex to 1
                // before that reply arrives. The page-2 reply is dropped here, so it cannot append
                // onto the refreshed list. The spinner was already stopped on the line above.
                if (page != pageIndex) return
                try {
                    if (RetrofitHelper.isSuccess(response!!)) {//访问成功
                        // A null body, page or list does not compare equal to true. It goes to the
                        // else branch, where the !! before addAll throws and the catch below shows
                        // the retry view.
                        if (response.body()?.page?.list?.isEmpty() == true) {//服务器没数据返回
                            // The server has no more notices, so load-more is closed. For later
                            // pages, the notices already shown stay on screen.
                            findViewById<SwipeMenuRecyclerView>(R.id.rvList).loadMoreFinish(true, false)
                            if (pageIndex == 1) {//准备加载第一页(下拉刷新)而没数据
                                findViewById<ExceptionView>(R.id.evBase).showEmptyView()
                            }
                        } else {//服务器有数据返回
                            // A non-empty page keeps load-more open for the next page.
                            findViewById<SwipeMenuRecyclerView>(R.id.rvList).loadMoreFinish(false, true)

                            if (pageIndex == 1) {//准备加载第一页(下拉刷新)清空列表数据
                                list.clear()
                            }
                            findViewById<ExceptionView>(R.id.evBase).showContentView()
                            list.addAll(response.body()!!.page!!.list!!)
                            findViewById<SwipeMenuRecyclerView>(R.id.rvList).adapter?.notifyDataSetChanged()
                        }
                    } else {//访问错误，请重试
                        findViewById<SwipeMenuRecyclerView>(R.id.rvList).loadMoreFinish(true, false)

                        findViewById<ExceptionView>(R.id.evBase).showRetryView()
                    }
                } catch (e: Exception) {
                    // Any exception while handling the reply ends load-more and replaces the list
                    // with the retry view. This includes the !! on a null response or body.
                    findViewById<SwipeMenuRecyclerView>(R.id.rvList).loadMoreFinish(true, false)

                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    findViewById<ExceptionView>(R.id.evBase).showRetryView()
                }
            }
        })
    }


    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        /**
         * createDate comes in this full timestamp form. displayFormat keeps only the hours and
         * minutes.
         */
        private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        private val displayFormat = SimpleDateFormat("HH:mm")
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            val view = layoutInflater.inflate(R.layout.item_notice, parent, false)
            return SimpleViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val view = holder.itemView
            val info = list[position]
            view.findViewById<TextView>(R.id.mTvTitle).text = info.title
            view.findViewById<TextView>(R.id.mTvSubTitle).text = info.subTitle
            // createDate must match format's pattern, or parse throws while this row is being
            // bound.
            view.findViewById<TextView>(R.id.mTvTime).text = displayFormat.format(format.parse(info.createDate))
            // Passes the whole notice on, so the detail screen needs no further request.
            view.setOnClickListener {
                NoticeInfoActivity.start(this@NoticeActivity,info)
            }
        }
    }

    companion object {
        /**
         * Writes estateId under the same key that onCreate reads back.
         */
        fun start(context: Context,estateId:Int) {
            val intent = Intent(context, NoticeActivity::class.java)
            intent.putExtra("estateId",estateId)
            context.startActivity(intent)
        }
    }
}
