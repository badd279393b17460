/*
 * Walks the check-in application flow through the select screens and the application record list
 * against the test community server. Helpers read view text, fetch list rows after the main looper
 * has laid them out, and tap rows and then settle. chooseRoom chains city, estate, alley, building
 * and room through next, so each pick must start the following screen. Other tests check that
 * choosing a higher level clears lower choices, that every entity placed in an intent survives a
 * parcel round trip, and that the record list moves between its loading, empty, retry and content
 * views.
 */
package com.brivaria.client

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.brivaria.client.activity.ApplicationInformationActivity
import com.brivaria.client.activity.ApplicationRecordActivity
import com.brivaria.client.activity.ApplyCheckInActivity
import com.brivaria.client.activity.CardManagementActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.NoticeInfoActivity
import com.brivaria.client.activity.SelectAlleRoomyActivity
import com.brivaria.client.activity.SelectAlleyActivity
import com.brivaria.client.activity.SelectBuildingActivity
import com.brivaria.client.activity.SelectCityActivity
import com.brivaria.client.activity.SelectEstateActivity
import com.brivaria.client.activity.VerifyInfoActivity
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.view.exception.ExceptionView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.Application

class ApplyTest : AppTest() {

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun row(rv: RecyclerView, n: Int): View {
        // Idling first lets the RecyclerView bind its rows. findViewHolderForAdapterPosition
        // returns null for a row that is not laid out, and the !! then fails the test.
        shadowOf(Looper.getMainLooper()).idle()
        return rv.findViewHolderForAdapterPosition(n)!!.itemView
    }

    /** Taps row n of a select screen's list. */
    private fun pick(screen: Activity, n: Int) {
        row(screen.findViewById(R.id.rvList), n).performClick()
        settle()
    }

    /** Picks city, estate and then the first alley, building and room on the app's select screens. */
    private fun chooseRoom(apply: ApplyCheckInActivity, city: Int, estate: Int) {
        apply.tap(R.id.llCity)
        pick(next<SelectCityActivity>(), city)
        pick(next<SelectEstateActivity>(), estate)
        pick(next<SelectAlleyActivity>(), 0)
        val buildings = next<SelectBuildingActivity>()
        // The building screen shows the alley picked just before as its current level, passed in
        // as upperStory.
        assertEquals(buildings.upperStory.alleyName, buildings.text(R.id.tvCurrent))
        pick(buildings, 0)
        pick(next<SelectAlleRoomyActivity>(), 0)
    }

    private fun Activity.menu() {
        findViewById<Toolbar>(R.id.mToolbar).menu.performIdentifierAction(R.id.menu_item1, 0)
        settle()
    }

    @Test
    fun applyThroughEveryLevelThenListTheApplication() {
        loginAsOwner()
        server.households.removeAll { it.roomId == 4 } // the owner's home in 滨江雅苑, to apply for it anew
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // The first fragment carries its own toolbar with the apply entry. Its menu is kept so the
        // apply screen can be opened again later.
        val keysMenu = main.mFragments[0].view!!.findViewById<Toolbar>(R.id.mToolbar).menu
        keysMenu.performIdentifierAction(R.id.menu_item1, 0)
        val apply = next<ApplyCheckInActivity>()
        chooseRoom(apply, 0, 1)
        assertEquals(listOf("杭州市", "滨江雅苑", "5幢 501"), listOf(apply.text(R.id.tvCity), apply.text(R.id.tvCommunity), apply.text(R.id.tvBuilding)))

        apply.tap(R.id.btnNext)
        val form = next<ApplicationInformationActivity>()
        assertEquals("身份信息(可选)", form.text(R.id.tvIdentityInformation))
        form.type(R.id.etName, "张伟")
        form.type(R.id.etPhone, "13800000000")
        // The customer-type chooser is an AlertDialog list. Clicking position 3 yields
        // customerType 4 in the stored application, as asserted below.
        form.findViewById<View>(R.id.llCustomerType).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 3)
        form.tap(R.id.btnSubmit)
        assertEquals("申请已提交,请等待业主审核", toast())
        // Submitting finishes both the form and the apply screen beneath it.
        assertTrue(form.isFinishing && apply.isFinishing)
        assertEquals(listOf(4, 4), server.applications.single().run { listOf(roomId, customerType) }) // room 501, 租客

        // Reopening the apply screen and using its toolbar menu leads to the application record
        // list, whose first row must describe the new application.
        keysMenu.performIdentifierAction(R.id.menu_item1, 0)
        next<ApplyCheckInActivity>().menu()
        val record = row(next<ApplicationRecordActivity>().findViewById(R.id.rvList), 0)
        assertEquals(listOf("张伟", "未审核", "滨江雅苑", "学院路", "5幢"),
                listOf(R.id.tvApplicant, R.id.tvAuditStatus, R.id.tvCommunity, R.id.tvAlley, R.id.tvBuilding).map { record.text(it) })
    }

    @Test
    fun aNewHigherLevelClearsTheLowerOnes() {
        loginAsOwner()
        val apply = Robolectric.buildActivity(ApplyCheckInActivity::class.java).setup().get()
        // Tapping the community row before any city only gives a prompt toast and starts no
        // screen.
        apply.tap(R.id.llCommunity)
        assertEquals("请先选择城市", toast())
        chooseRoom(apply, 0, 0)
        assertEquals("1幢 101", apply.text(R.id.tvBuilding))
        assertTrue(apply.findViewById<View>(R.id.btnNext).isEnabled)

        // Picking another estate keeps the city but clears the room text. It also disables Next
        // until a room is chosen again.
        apply.tap(R.id.llCommunity)
        pick(next<SelectEstateActivity>(), 1)
        assertEquals(listOf("杭州市", "滨江雅苑", ""), listOf(apply.text(R.id.tvCity), apply.text(R.id.tvCommunity), apply.text(R.id.tvBuilding)))
        assertFalse(apply.findViewById<View>(R.id.btnNext).isEnabled)

        // A new city clears the estate as well, so the building row is then refused with a prompt.
        apply.tap(R.id.llCity)
        pick(next<SelectCityActivity>(), 1)
        assertEquals(listOf("宁波市", ""), listOf(apply.text(R.id.tvCity), apply.text(R.id.tvCommunity)))
        apply.tap(R.id.llBuilding)
        assertEquals("请先选择小区", toast())
    }

    @Test
    fun entitiesSurviveTheIntentsBetweenScreens() {
        loginAsOwner()
        // Seeds one application, which the verifyList call below indexes at 0.
        server.applications += Application(houseHoldId = 30, userId = 9, roomId = 1, mobile = "13900000000", name = "王芳")
        val door = RetrofitHelper.service(DoorService::class.java)
        // Each level is fetched with the id of the level above it, giving real server entities to
        // put into intents.
        val city = door.existcity().execute().body()!!.citis!![0]!!
        val estate = door.estate(city.cityCode!!).execute().body()!!.page!!.list!![0]
        val alley = door.alley(estate.estateId!!).execute().body()!!.page!!.list!![0]!!
        val building = door.buildingdata(alley.alleyId!!).execute().body()!!.page!!.list!![0]!!
        val room = door.room(building.buildingId!!).execute().body()!!.page!!.list!![0]
        val home = door.buildingList().execute().body()!!.page!!.list!![0]!!
        // Screens start screens; the application context would need FLAG_ACTIVITY_NEW_TASK.
        val from = Robolectric.buildActivity(MainActivity::class.java).get()
        SelectEstateActivity.start(from, city)
        SelectAlleyActivity.start(from, estate)
        SelectBuildingActivity.start(from, alley)
        SelectAlleRoomyActivity.start(from, building)
        ApplicationInformationActivity.start(from, estate, alley, building, room)
        CardManagementActivity.start(from, home)
        NoticeInfoActivity.start(from, door.noticeList(home.estateId!!).execute().body()!!.page!!.list!![0]!!)
        VerifyInfoActivity.start(from, door.verifyList(home.roomId!!, home.houseHoldId!!).execute().body()!!.page.list[0])

        var extras = 0
        // nextStartedActivity hands back the started intents one by one and returns null when none
        // remain, which ends the sequence.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            val parcel = Parcel.obtain()
            // Writing the whole intent to a Parcel and reading it back exercises every entity's
            // writeToParcel and CREATOR. The class loader lets the copy find the app's entity
            // classes.
            intent.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val copy = Intent.CREATOR.createFromParcel(parcel)
            parcel.recycle()
            copy.setExtrasClassLoader(javaClass.classLoader)
            for (key in intent.extras!!.keySet()) {
                val sent = intent.getParcelableExtra<Parcelable>(key)!!
                // Equal but not the same object, so data-class equality shows every field survived
                // rather than a shared reference.
                assertEquals(sent, copy.getParcelableExtra<Parcelable>(key))
                assertNotSame(sent, copy.getParcelableExtra<Parcelable>(key))
                extras++
            }
        }
        // There are eight starts. ApplicationInformationActivity passes four entities and each of
        // the other seven passes one, giving 11 when each entity becomes one extra.
        assertEquals(11, extras)
        // The parcelled home carried a non-empty device list, so that nested data was covered by
        // the round trip.
        assertEquals(2, home.deviceList!!.size)
    }

    @Test
    fun applicationListShowsLoadingEmptyRetryAndContent() {
        loginAsOwner()
        val records = Robolectric.buildActivity(ApplicationRecordActivity::class.java).setup().get()
        val ev = records.findViewById<ExceptionView>(R.id.evBase)
        // Lists visibility in the order content, empty, retry, loading. Content is child 0 because
        // setHolder adds the holder's views after it.
        fun shown() = listOf(ev.getChildAt(0), ev.holder.mEmptyView, ev.holder.mRetryView, ev.holder.mLoadingView)
                .map { it.visibility == View.VISIBLE }
        settle()
        // With no applications on the server, the first load ends on the empty view.
        assertEquals(listOf(false, true, false, false), shown())

        // With nothing listening on the port, the refresh fails, the retry view shows and a
        // generic error toast appears.
        serverDown { records.onRefresh() }
        assertEquals(listOf(false, false, true, false), shown())
        assertEquals("发生未知错误,请稍后再试", toast())

        server.applications += Application(houseHoldId = 30, userId = 1, roomId = 4, mobile = "13800000000", name = "张伟")
        // Seeding an application before the retry tap means the reload finds one row.
        ev.holder.mRetryView.findViewById<View>(R.id.btnExRefresh).performClick()
        // The retry button switches to the loading view at once, before the request has answered.
        assertEquals(listOf(false, false, false, true), shown())
        settle()
        // Once settle lets the reply arrive, only the content view shows, and its first row holds
        // the seeded applicant.
        assertEquals(listOf(true, false, false, false), shown())
        assertEquals("张伟", row(records.findViewById(R.id.rvList), 0).text(R.id.tvApplicant))
    }
}
