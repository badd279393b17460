/*
 * Shows the full text of one notice. start hands the notice over as an Intent extra, and onCreate
 * reads it back under the same key. The title view shows subTitle, the time is reformatted and the
 * content is rendered from HTML.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.TextView

import com.brivaria.client.R
import com.brivaria.client.retrofit.entity.ApiNoticeList

import java.text.SimpleDateFormat

class NoticeInfoActivity : BaseActivity() {
    /**
     * Nullable because getParcelableExtra returns null when the Intent carries no such extra.
     */
    var noticeInfo: ApiNoticeList.Page.Info? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice_info)
        initToolbar("通知详情")
        this.noticeInfo = intent.getParcelableExtra("noticeInfo")
        // With no notice in the Intent, this block is skipped and the views keep their layout
        // contents.
        noticeInfo?.let {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val displayFormat = SimpleDateFormat("yyyy年MM月dd日 HH:mm")
            findViewById<TextView>(R.id.mTxTitle).text = it.subTitle
            // Parses the same timestamp pattern as the list, but shows the full date with year,
            // month and day as well as the time.
            findViewById<TextView>(R.id.mTvTime).text = displayFormat.format(format.parse(noticeInfo!!.createDate))
            // content holds HTML markup. fromHtml turns it into styled text for the TextView.
            findViewById<TextView>(R.id.mTvContent).text = Html.fromHtml(it.content)
        }
    }

    companion object {
        fun start(context: Context, noticeInfo: ApiNoticeList.Page.Info) {
            val intent = Intent(context, NoticeInfoActivity::class.java)
            intent.putExtra("noticeInfo", noticeInfo)
            context.startActivity(intent)
        }
    }
}
