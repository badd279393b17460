/*
 * Robolectric tests of household management. serviceTile() logs the owner in, opens Main's 服务 tab
 * and clicks a cell of the second grid. The tests then list, search, add, edit and remove
 * households, approve an applicant who registered through raw HTTP posts, check the form rules,
 * and check that closed lists ignore their reload broadcast. choose() and date() drive the app's
 * pickers by taking the second list item and 1990-01-05. at() does no forced layout, so it relies
 * on the tall screen config to have every row laid out.
 */
package com.brivaria.client

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.brivaria.client.activity.AddHouseholdActivity
import com.brivaria.client.activity.EnablenoticeActivity
import com.brivaria.client.activity.ApplicationInformationActivity
import com.brivaria.client.activity.HouseHoldInfoActivity
import com.brivaria.client.activity.HouseholdsActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.VerifyInfoActivity
import com.brivaria.client.activity.VerifyListActivity
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.view.exception.ExceptionView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** A tall screen, so that every row of the lists is laid out. */
@Config(qualifiers = "w360dp-h1000dp")
class HouseholdsTest : AppTest() {

    @Test
    fun ownerListsSearchesAddsEditsAndRemovesHouseholds() {
        serviceTile(0)
        val households = next<HouseholdsActivity>()
        // rows() reads tvItemText at every adapter position. The owner's room starts with three
        // households.
        assertEquals(listOf("张伟（业主）", "李娜（家人）", "张小明（家人）"), households.rows())
        // Row 0's third text shows that household's card count.
        assertEquals("门禁卡：2", households.findViewById<RecyclerView>(R.id.rvList).at(0, R.id.tvItemText3))
        // Typing 李 narrows the list to the one matching name. Cancel clears the search before the
        // add.
        households.type(R.id.mEtSearch, "李")
        settle()
        assertEquals(listOf("李娜（家人）"), households.rows())
        households.tap(R.id.mTvCancel)

        val add = addHousehold(households)
        add.findViewById<View>(R.id.llSelectTheInputMethod).performClick()
        // Manual entry is chosen in the popup before the form is filled.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.mTvManualEntry).performClick()
        add.fill("330106199001050027")
        add.tap(R.id.btnSubmit)
        assertEquals("添加成功", toast())
        assertEquals(listOf("张伟（业主）", "李娜（家人）", "张小明（家人）", "李雷（家人）"), households.rows())
        val added = server.households.last()
        // fill() picks the second item of each list, which gives 女 and customer type 2 (shown as
        // 家人). date() supplies the birthday.
        assertEquals(listOf("李雷", "13900000009", "女", "330106199001050027", "1990-01-05", 2), listOf(added.name, added.mobile, added.sex,
                added.identityCode, added.birthday, added.customerType))

        // row() both finds and clicks position 3, the household just added, which opens its info
        // screen.
        households.findViewById<RecyclerView>(R.id.rvList).row(3)
        val info = next<HouseHoldInfoActivity>()
        assertEquals("330106199001050027", info.findViewById<TextView>(R.id.etIDNumber).text.toString())
        info.type(R.id.etName, "李蕾")
        info.tap(R.id.btnSave)
        assertEquals("保存成功", toast())
        assertEquals("李蕾", added.name)
        assertEquals("李蕾（家人）", households.rows()[3])

        households.findViewById<RecyclerView>(R.id.rvList).row(3)
        // btnCancel on the info screen removes the household. The server no longer has its id, and
        // the list is back to three.
        next<HouseHoldInfoActivity>().tap(R.id.btnCancel)
        assertEquals("已移除李蕾", toast())
        assertTrue(server.households.none { it.houseHoldId == added.houseHoldId })
        assertEquals(3, households.rows().size)
    }

    @Test
    fun ownerAllowsAnApplicantToTheRoom() {
        // The applicant uses the server's API without the app. Gson reads JSON numbers in an
        // untyped Map as Double, hence 0.0.
        val sent = post("api/authcode", mapOf("mobile" to "13900000001", "type" to "1"))
        assertEquals(0.0, sent["code"])
        // The auth code is read from the server's codes map under "mobile/type", then registration
        // returns the token the apply call needs.
        val token = post("api/user/register", mapOf("mobile" to "13900000001", "password" to "123456",
                "authCode" to server.codes["13900000001/1"]!!.code))["token"] as String
        post("api/user/household/apply", mapOf("roomId" to "1", "name" to "王芳", "mobile" to "13900000001", "sex" to "女",
                "nation" to "汉族", "identityCode" to "330106199001050027", "birthday" to "1990-01-05"), token)

        serviceTile(1)
        val list = next<VerifyListActivity>().findViewById<RecyclerView>(R.id.rvList)
        assertEquals("王芳", list.at(0, R.id.tvItemText))
        assertEquals("待审核", list.at(0, R.id.mTvStatus))
        list.row(0)
        val verify = next<VerifyInfoActivity>()
        assertEquals("330106199001050027", verify.findViewById<TextView>(R.id.mTvIDNumber).text.toString())
        // Allowing adds the applicant to room 1 as customer type 2 and finishes the screen.
        verify.tap(R.id.btnAllow)
        assertEquals("已通过", toast())
        assertTrue(verify.isFinishing)
        assertTrue(server.households.any { it.mobile == "13900000001" && it.roomId == 1 && it.customerType == 2 })
    }

    @Test
    fun formsRefuseEmptyFieldsAndBadIdNumbers() {
        serviceTile(0)
        val households = next<HouseholdsActivity>()
        val add = addHousehold(households)
        add.tap(R.id.btnSubmit)
        assertEquals("请将信息填充完整", toast())
        // A 14-digit number is refused as invalid once every other field is filled. Room 1 still
        // holds three households.
        add.fill("33010619900105")
        add.tap(R.id.btnSubmit)
        assertEquals("请输入正确的身份证号码", toast())
        assertEquals(3, server.households.count { it.roomId == 1 })

        // The household's own form checks the number whatever the estate asks.
        households.findViewById<RecyclerView>(R.id.rvList).row(1)
        val info = next<HouseHoldInfoActivity>()
        info.type(R.id.etIDNumber, "12345")
        info.tap(R.id.btnSave)
        assertEquals("请输入正确的身份证号码", toast())
        info.type(R.id.etName, "")
        info.tap(R.id.btnSave)
        assertEquals("请将信息填充完整", toast())

        // The application form asks for the identity fields only where the estate requires them (翠湖花园 does, 滨江雅苑 not).
        val doors = RetrofitHelper.service(DoorService::class.java)
        server.households.removeAll { it.roomId == 4 } // the owner's home in 滨江雅苑, to apply for it anew
        for (estateId in listOf(1, 2)) {
            // For each estate it uses the first alley, the first building and the last room.
            val estate = doors.estate(330100).execute().body()!!.page!!.list!!.first { it.estateId == estateId }
            val alley = doors.alley(estateId).execute().body()!!.page!!.list!![0]!!
            val building = doors.buildingdata(alley.alleyId).execute().body()!!.page!!.list!![0]!!
            val room = doors.room(building.buildingId!!).execute().body()!!.page!!.list!!.last()!!
            ApplicationInformationActivity.start(households, estate, alley, building, room)
            val form = next<ApplicationInformationActivity>()
            form.type(R.id.etName, "张伟")
            form.tap(R.id.btnSubmit)
            assertEquals("请将信息填充完整", toast())
            form.type(R.id.etPhone, "13800000000")
            form.type(R.id.etIDNumber, "12345")
            form.tap(R.id.btnSubmit)
            // Estate 1 requires the identity fields: without them the form is incomplete, and with
            // them the short number is refused. Estate 2 accepts the same entries and stores
            // "12345".
            if (estateId == 1) {
                assertEquals("请将信息填充完整", toast())
                form.type(R.id.etResidenceAddress, "浙江省杭州市西湖区文二路1幢102室")
                listOf(R.id.llGender, R.id.llNation).forEach { form.choose(it) }
                form.date(R.id.llBirthday)
                form.tap(R.id.btnSubmit)
                assertEquals("请输入正确的身份证号码", toast())
                assertTrue(server.applications.isEmpty())
            } else {
                assertEquals("申请已提交,请等待业主审核", toast())
                assertEquals("12345", server.applications.single().identityCode)
            }
        }
    }
    /** 住户管理 and 实时通话 reload on their broadcast only while they are open. */
    @Test
    fun closedHouseholdListsNoLongerReload() {
        loginAsOwner()
        // Starts each screen with room and household extras, settles it, destroys it, and then
        // sends the broadcast named after the class. sendBroadcastSync delivers at once, so a
        // receiver still registered would show the loading view right away.
        fun <T : Activity> closedThenAnnounced(type: Class<T>) {
            val screen = Robolectric.buildActivity(type, Intent(app, type).putExtra("roomIdx", 1).putExtra("houseHoldId", 1)).setup()
            settle()
            screen.pause().stop().destroy()
            LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent(type.simpleName))
            val loading = screen.get().findViewById<ExceptionView>(R.id.evBase).holder.mLoadingView
            assertNotEquals(View.VISIBLE, loading.visibility)
            // Runs whatever is left before the next screen is tried.
            settle()
        }
        closedThenAnnounced(HouseholdsActivity::class.java)
        closedThenAnnounced(EnablenoticeActivity::class.java)
    }

    /** Main with the owner logged in, its 服务 tab, and tile n of the second grid. */
    private fun serviceTile(n: Int) {
        loginAsOwner()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // Tab index 1 is 服务. row(n) then clicks cell n of the second grid.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        main.findViewById<RecyclerView>(R.id.mRecyclerViewTwo).row(n)
    }

    /** The toolbar's 添加住户. */
    private fun addHousehold(households: HouseholdsActivity): AddHouseholdActivity {
        households.findViewById<Toolbar>(R.id.mToolbar).menu.performIdentifierAction(R.id.menu_item1, 0)
        return next()
    }

    /** Fills every field of the household form: 李雷, 女, 蒙古族, 1990-01-05, 伤残人士, 家人, foreign 是. */
    private fun AddHouseholdActivity.fill(id: String) {
        type(R.id.etName, "李雷")
        type(R.id.etPhone, "13900000009")
        type(R.id.etResidenceAddress, "浙江省杭州市西湖区文二路1幢101室")
        type(R.id.etIDNumber, id)
        // choose() takes index 1 in each of these list dialogs.
        listOf(R.id.llGender, R.id.llNation, R.id.mLlCare, R.id.llCustomerType, R.id.mLlForeignNationality).forEach { choose(it) }
        date(R.id.llBirthday)
    }

    /** Opens the list dialog of the view and picks its second item. */
    private fun Activity.choose(id: Int) {
        findViewById<View>(id).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        (if (dialog is AlertDialog) dialog.listView else (dialog as android.app.AlertDialog).listView).performItemClick(null, 1, 1)
    }

    private fun Activity.date(id: Int) {
        findViewById<View>(id).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(1990, 0, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Runs the date callback on the main looper before the next step.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun Activity.rows(): List<String> {
        settle()
        val list = findViewById<RecyclerView>(R.id.rvList)
        // mapNotNull drops positions with no holder or no tvItemText, such as a row of another
        // kind.
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.at(it, R.id.tvItemText) }
    }

    /** Row n as laid out on the screen, once the list's animations have ended. */
    private fun RecyclerView.at(n: Int, id: Int): String? {
        // One second of idling lets item animations end, so the holders show the current data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return findViewHolderForAdapterPosition(n)?.itemView?.findViewById<TextView>(id)?.text?.toString()
    }

    private fun RecyclerView.row(n: Int) {
        // Called only for its wait; its result is ignored.
        at(n, 0)
        findViewHolderForAdapterPosition(n)!!.itemView.performClick()
        settle()
    }

    /** A request to the server stand-in as another phone would make it. */
    private fun post(path: String, body: Map<String, String>, token: String = ""): Map<*, *> {
        // A POST with a JSON body and the given token header. An empty token is sent as an empty
        // header.
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json;charset=UTF-8")
        c.setRequestProperty("token", token)
        c.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        // The reply is parsed into an untyped Map, so numbers come back as Double.
        return Gson().fromJson(c.inputStream.reader(), Map::class.java)
    }
}
