/*
 * Checks the keys tab, the first of MainActivity's fragments, against the test base's server. It
 * covers the estate name and which panels show, the switch-community list and what choosing a row
 * does, the choice between the saved room and the first home, and the door-card list. Every test
 * logs in as the owner before building MainActivity through keys(), so anything changed before
 * that call, such as household rows or the saved RConifg, is what the tab loads.
 */
package com.brivaria.client

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.brivaria.client.activity.CardManagementActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.SwitchCommunityActivity
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.service.DoorService
import com.google.gson.Gson
import io.realm.Realm
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class KeysTest : AppTest() {

    /** The keys tab of a newly opened MainActivity, once its requests have answered. */
    private fun keys(): View {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tab is filled from server answers, so the looper runs until they arrive before the
        // view is returned.
        settle()
        return main.mFragments[0].view!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun row(rv: RecyclerView, n: Int): View {
        // Idling lets pending layout run so the position has a bound holder; an unbound position
        // gives null and the !! throws.
        shadowOf(Looper.getMainLooper()).idle()
        return rv.findViewHolderForAdapterPosition(n)!!.itemView
    }

    @Test
    fun keysTabShowsTheCurrentCommunity() {
        loginAsOwner()
        val keys = keys()
        assertEquals("翠湖花园", keys.text(R.id.mTvEstateName))
        assertTrue(keys.shown(R.id.mLLSwitchCommunity) && keys.shown(R.id.mLLNotNull))
        assertTrue(!keys.shown(R.id.mLLEmpty) && !keys.shown(R.id.mLLVerifying))
    }

    @Test
    fun keysTabShowsAPendingApplication() {
        loginAsOwner()
        // With the owner's households removed, applying for room 4 leaves only a pending
        // application, so the tab shows the verifying panel and that room's estate.
        server.households.removeAll { it.userId == 1 }
        RetrofitHelper.service(DoorService::class.java).apply(RequestBody.create(MediaType.parse("application/json;charset=UTF-8"),
                Gson().toJson(mapOf("roomId" to "4", "name" to "张伟", "mobile" to "13800000000")))).execute()
        val keys = keys()
        assertTrue(keys.shown(R.id.mLLVerifying))
        assertEquals("滨江雅苑", keys.text(R.id.mTvEstateName))
        assertTrue(!keys.shown(R.id.mLLEmpty) && !keys.shown(R.id.mLLNotNull))
    }

    @Test
    fun switchCommunityMovesTheKeysTabToTheChosenHome() {
        loginAsOwner()
        val keys = keys()
        keys.findViewById<View>(R.id.mLLSwitchCommunity).performClick()
        val switch = next<SwitchCommunityActivity>()
        val rv = switch.findViewById<RecyclerView>(R.id.rvCommunity)
        // Each row yields its name then its type, so the expected list alternates them for
        // positions 0 and 1; only row 0, the current home, carries the mark.
        assertEquals(listOf("翠湖花园", "( 业主 )", "滨江雅苑", "( 业主 )"),
                (0..1).flatMap { listOf(row(rv, it).text(R.id.tvEstateName), row(rv, it).text(R.id.tvType)) })
        assertTrue(row(rv, 0).shown(R.id.mImgPitchOn) && !row(rv, 1).shown(R.id.mImgPitchOn))

        row(rv, 1).performClick()
        settle()
        assertTrue(switch.isFinishing)
        // keys was taken before the switch, so the open tab must refresh itself; the saved config
        // then holds row 1's room 4 and estate 2.
        assertEquals("滨江雅苑", keys.text(R.id.mTvEstateName))
        val conifg = RConifg[null]!!
        assertEquals(4, conifg.roomId)
        assertEquals(2, conifg.currentEstateId)
    }

    @Test
    fun keysTabPicksTheSavedRoomElseTheFirst() {
        loginAsOwner()
        // Each call rewrites the one saved RConifg and opens a new MainActivity. Room 4 with
        // estate 2 matches a home and shows 滨江雅苑. Room 4 with estate 1 matches none and falls back
        // to the first home, 翠湖花园, as nulls do.
        fun savedThenShown(roomId: Int?, estateId: Int?): String {
            Realm.getDefaultInstance().executeTransaction {
                it.where(RConifg::class.java).findFirst()!!.apply { this.roomId = roomId; currentEstateId = estateId }
            }
            return keys().text(R.id.mTvEstateName)
        }
        assertEquals("滨江雅苑", savedThenShown(4, 2))
        assertEquals("翠湖花园", savedThenShown(4, 1))
        assertEquals("翠湖花园", savedThenShown(null, null))
    }

    @Test
    fun doorCardsOfTheCurrentHousehold() {
        loginAsOwner()
        keys().findViewById<View>(R.id.mLLCard).performClick()
        val rv = next<CardManagementActivity>().findViewById<RecyclerView>(R.id.rvList)
        assertEquals(2, rv.adapter!!.itemCount)
        // Card number and state are read in pairs, row by row, so the two different states are
        // checked against their own cards.
        assertEquals(listOf("IC卡 3A5F0012", "正常", "CPU卡 7C210045", "已过期"),
                (0..1).flatMap { listOf(row(rv, it).text(R.id.tvCardID), row(rv, it).text(R.id.tvState)) })
        assertEquals("开卡用户:张伟", row(rv, 0).text(R.id.tvUserName))
    }
}
