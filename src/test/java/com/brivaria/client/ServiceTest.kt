/*
 * Opens tiles of the second grid on MainActivity's 服务 tab. It checks that the contact form
 * validates its fields in order and stores a submission, and that the notice list orders by newest
 * and opens a detail screen.
 */
package com.brivaria.client

import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.brivaria.client.activity.ContactPropertyActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.NoticeActivity
import com.brivaria.client.activity.NoticeInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ServiceTest : AppTest() {

    @Test
    fun ownerWritesToThePropertyOffice() {
        // Tile 2 opens ContactPropertyActivity, tile 3 opens NoticeActivity.
        serviceTile(2)
        val contact = next<ContactPropertyActivity>()
        contact.tap(R.id.btnSubmit)
        // The content is checked before the mobile, so each empty field gets its own toast in that
        // order.
        assertEquals("请填写您要阐述的内容", toast())
        contact.type(R.id.etContent, "楼道灯坏了")
        contact.tap(R.id.btnSubmit)
        assertEquals("请填写手机号码", toast())
        contact.type(R.id.etContactInformation, "13800000000")
        contact.tap(R.id.btnSubmit)
        assertEquals("已提交,物业会尽快与您联系", toast())
        assertTrue(contact.isFinishing)
        assertEquals(listOf("楼道灯坏了", "13800000000"), server.contacts.single().let { listOf(it.content, it.mobile) })
    }

    @Test
    fun noticesOfTheEstateListNewestFirstAndOpenInDetail() {
        serviceTile(3)
        val list = next<NoticeActivity>().findViewById<RecyclerView>(R.id.rvList)
        // 消防演练 is listed first, as the newer notice.
        assertEquals(listOf("消防演练", "停水通知"), (0..1).map { list.at(it, R.id.mTvTitle) })
        assertEquals("08:30", list.at(1, R.id.mTvTime))
        // Called only for its layout pass, so the row below has a view holder to click.
        list.at(0, R.id.mTvTitle)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val info = next<NoticeInfoActivity>()
        assertEquals("下周三下午在中心广场举行消防演练", info.findViewById<TextView>(R.id.mTxTitle).text.toString())
        assertEquals("2018年06月10日 16:00", info.findViewById<TextView>(R.id.mTvTime).text.toString())
        assertEquals("下周三14:00在中心广场举行消防演练，欢迎业主参加。", info.findViewById<TextView>(R.id.mTvContent).text.toString().trim())
    }

    /** Main with the owner logged in, its 服务 tab, and tile n of the second grid. */
    private fun serviceTile(n: Int) {
        loginAsOwner()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val grid = main.findViewById<RecyclerView>(R.id.mRecyclerViewTwo)
        // Called only for its layout pass; without it the row's holder may be null and the !!
        // throws.
        grid.at(n, R.id.mTvName)
        grid.findViewHolderForAdapterPosition(n)!!.itemView.performClick()
    }

    private fun RecyclerView.at(n: Int, id: Int): String? {
        // Measuring and laying out at a fixed 1080 by 1920 binds holders for the positions that
        // fit; a position outside that area gives null through the ?. chain.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(n)?.itemView?.findViewById<TextView>(id)?.text?.toString()
    }
}
