/*
 * Robolectric tests of the door features reached from Main's 服务 tab. service() logs the owner in,
 * waits for the device tabs, selects the 服务 tab and the device tab, and returns the fragment's
 * view. tile() taps a cell of one of its grids. Each test follows the screens that open with
 * next<T>() and checks both the UI and the test server's records (logs, keys, grants, households,
 * rooms, buildings). Lists are read through row(), which forces a fixed layout so view holders
 * exist. The paging tests put 25 records on the server to get a first page of 20 and a second of
 * 5.
 */
package com.brivaria.client

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.brivaria.client.activity.AuthOpenDoorActivity
import com.brivaria.client.activity.AuthorizationRecordActivity
import com.brivaria.client.activity.BindIndoorUnitActivity
import com.brivaria.client.activity.EnablenoticeActivity
import com.brivaria.client.activity.ImgActivity
import com.brivaria.client.activity.LockRecordActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.OpenDoorActivity
import com.brivaria.client.activity.PasswordOpenDoorActivity
import com.brivaria.client.activity.PasswordOpenDoorDetailActivity
import com.brivaria.client.activity.PasswordRecordActivity
import com.brivaria.client.retrofit.RetrofitHelper
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubs.server.DoorKey
import stubs.server.DoorLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.time.Duration

class DoorTest : AppTest() {

    /** The owner's 服务 tab with the given device tab chosen, as Main shows it after the keys tab loaded the building. */
    private fun service(device: Int = 0): View {
        loginAsOwner()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the device TabLayout holds tabs. The ?: 0 covers the view not existing yet,
        // and a device tab can only be selected after this.
        settle { (main.findViewById<TabLayout>(R.id.mTabLDevice)?.tabCount ?: 0) > 0 }
        // Tab index 1 is 服务. The device tab is chosen after it.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        main.findViewById<TabLayout>(R.id.mTabLDevice).getTabAt(device)!!.select()
        settle()
        // mFragments[1] is the fragment behind that tab; its view holds both grids.
        return main.mFragments[1].view!!
    }

    /** Taps a tile of the door grid (one) or the services grid (two). */
    private fun View.tile(grid: Int, n: Int) {
        findViewById<RecyclerView>(grid).row(n).performClick()
        settle()
    }

    private fun RecyclerView.row(n: Int): View {
        // An exact 1080×4000 measure and layout makes the RecyclerView bind holders for many
        // positions. Without a layout, findViewHolderForAdapterPosition finds none and the !!
        // throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(n)!!.itemView
    }

    private fun Activity.rows() = findViewById<RecyclerView>(R.id.rvList)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The toolbar item as a tap on it runs it (the screens set its listener on the item). */
    private fun Activity.menu() {
        findViewById<Toolbar>(R.id.mToolbar).menu.performIdentifierAction(R.id.menu_item1, 0)
        // Lets the screen that the item opens, and its requests, finish.
        settle()
    }

    @Test
    fun remoteOpenOpensTheChosenDevice() {
        // Tile 0 of the first grid on device tab 1 opens the remote-open screen for the second
        // device.
        service(device = 1).tile(R.id.mRecyclerViewOne, 0)
        val open = next<OpenDoorActivity>()
        assertEquals("小区东门", open.findViewById<TextView>(R.id.tvDeviceName).text.toString())
        open.tap(R.id.mTvOpenDoor)
        assertEquals("小区东门已打开", toast())
        // Exactly one log must exist: the open of dev-1002, with the logged-in owner as operator.
        with(server.logs.single()) {
            assertEquals("dev-1002", deviceUuid)
            assertEquals("张伟 远程开门", "$operator $openType")
        }
    }

    @Test
    fun passwordOpenShowsTheKeyAndItsHistory() {
        service().tile(R.id.mRecyclerViewOne, 1)
        val password = next<PasswordOpenDoorActivity>()
        // btnNext makes the server issue one key. The detail screen shows it, with its expiry
        // formatted to the minute.
        password.tap(R.id.btnNext)
        val detail = next<PasswordOpenDoorDetailActivity>()
        val key = server.keys.single()
        assertEquals("dev-1001", key.deviceUuid)
        assertEquals(key.key, detail.findViewById<TextView>(R.id.mTvPassword).text.toString())
        assertEquals("有效期至" + SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(key.expireDate)),
                detail.findViewById<TextView>(R.id.mTv).text.toString())
        // The menu is run on the password screen, which is still open under the detail screen.
        password.menu()
        val row = next<PasswordRecordActivity>().rows().row(0)
        assertEquals(key.key, row.text(R.id.mTvPassword))
        // The history row shows createDate exactly as the server stores it.
        assertEquals(key.createDate, row.text(R.id.mTvTime))
    }

    @Test
    fun authorizeSharesALinkUntilThePickedDayAndListsTheGrant() {
        service().tile(R.id.mRecyclerViewOne, 2)
        val auth = next<AuthOpenDoorActivity>()
        // A submit without a date is refused with a toast, and no grant is created.
        auth.tap(R.id.btnSubmit)
        assertEquals("请选择时间", toast())
        assertTrue(server.grants.isEmpty())

        // Picks tomorrow, so the chosen day lies in the future.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        auth.tap(R.id.mLLTime)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle()
        val picked = SimpleDateFormat("yyyy-MM-dd").format(day.time)
        assertEquals(picked, auth.findViewById<TextView>(R.id.mTvTime).text.toString())
        auth.tap(R.id.btnSubmit)
        assertEquals("授权成功", toast())
        val grant = server.grants.single()
        assertEquals("dev-1001", grant.authData)
        // expireTime must be local midnight at the start of the picked day. The record row shows
        // the same day as "picked 00:00:00".
        assertEquals(SimpleDateFormat("yyyy-MM-dd").parse(picked).time, grant.expireTime)
        // The share is the next started activity. It is a chooser whose EXTRA_INTENT holds the
        // real share intent, with the server's open link for the grant's uuid as text.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${server.url}open/${grant.uuid}", share.getStringExtra(Intent.EXTRA_TEXT))

        auth.menu()
        val row = next<AuthorizationRecordActivity>().rows().row(0)
        assertEquals("到期时间:$picked 00:00:00", row.text(R.id.mTvTitle))
        assertEquals("创建时间:${grant.createDate}", row.text(R.id.mTvSubTitle))
    }

    @Test
    fun openRecordsListTheDeviceAndOpenTheirPicture() {
        val pic = "${server.url}files/door.jpg"
        // Log 901 has a picture. Log 902 is inserted at index 0 with an empty one, so row 0 is 902
        // and row 1 is 901.
        server.logs.add(DoorLog("901", "dev-1001", pic, "2018-06-01 08:00:00", "李娜", "视频开门"))
        server.logs.add(0, DoorLog("902", "dev-1001", "", "2018-06-02 09:00:00", "张伟", "远程开门"))
        service().tile(R.id.mRecyclerViewOne, 3)
        val records = next<LockRecordActivity>().rows()
        assertEquals("2018-06-02 09:00:00 远程开门", records.row(0).text(R.id.mTvDescription))
        assertEquals("李娜", records.row(1).text(R.id.mTvName))

        // A row with an empty pic starts nothing; a row with a pic opens ImgActivity with its URL.
        records.row(0).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        records.row(1).performClick()
        assertEquals(pic, next<ImgActivity>().intent.getStringExtra("url"))
    }

    @Test
    fun openRecordsPageOnFromTheLastRow() {
        (1..25).forEach { server.logs.add(DoorLog("$it", "dev-1001", "", "2018-06-01 08:%02d:00".format(it), "张伟", "远程开门")) }
        service().tile(R.id.mRecyclerViewOne, 3)
        val records = next<LockRecordActivity>().rows()
        assertEquals(20 + 1, records.adapter!!.itemCount) // with the load-more row
        // Scrolling to position 20, the load-more row, asks for the next page. The two seconds let
        // the smooth scroll end, and settle lets the reply arrive.
        records.smoothScrollToPosition(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        settle()
        assertEquals(25 + 1, records.adapter!!.itemCount)
        records.scrollToPosition(20)
        // Positions 20 to 24 must hold records 21 to 25. Their minutes already have two digits, so
        // the expected strings match the %02d format.
        assertEquals((21..25).map { "2018-06-01 08:$it:00 远程开门" }, (20..24).map { records.row(it).text(R.id.mTvDescription) })
    }

    @Test
    fun passwordHistoryRefreshedWhileItsNextPageLoadsShowsTheFirstPage() {
        (1..25).forEach { server.keys.add(DoorKey("k$it", "dev-1001", 1, "%06d".format(it), "2018-06-01 08:%02d:00".format(it), 0)) }
        service().tile(R.id.mRecyclerViewOne, 1)
        next<PasswordOpenDoorActivity>().menu()
        val history = next<PasswordRecordActivity>()
        val rows = history.rows()
        assertEquals(20 + 1, rows.adapter!!.itemCount) // with the load-more row
        // The server holds the next page's request; its reply then waits on the main looper,
        // so that it is handled after the pull to refresh has been sent and before its reply.
        val calls = RetrofitHelper.client(app).dispatcher()
        synchronized(server) {
            rows.smoothScrollToPosition(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // Exactly one call must be running: the next-page request the scroll started.
            assertEquals(1, calls.runningCallsCount())
        }
        // Waits until the held call has finished on the client side, so its reply is queued on the
        // main looper but not yet handled.
        while (calls.runningCallsCount() > 0) Thread.sleep(10)
        // The refresh is sent before that queued reply is handled. After settle the list must show
        // only the first page again, 20 rows plus load-more, starting at "000001".
        history.onRefresh()
        settle()
        assertEquals(20 + 1, rows.adapter!!.itemCount)
        assertEquals("000001", rows.row(0).text(R.id.mTvPassword))
    }

    @Test
    fun videoCallNoticesTurnOnAndOff() {
        service().tile(R.id.mRecyclerViewTwo, 4)
        val rows = next<EnablenoticeActivity>().rows()
        // The first two households start with notices on, the third with them off.
        assertEquals(listOf(true, true, false), (0..2).map { rows.row(it).findViewById<CheckBox>(R.id.cbS).isChecked })
        // Tapping row 2 flips the third household's enableNotice on the server from 0 to 1, and
        // the reply reloads the list with the box checked.
        rows.row(2).performClick()
        settle()
        settle() // the reply reloads the list
        assertEquals("已开启张小明的实时通话", toast())
        assertEquals(1, server.households[2].enableNotice)
        assertTrue(rows.row(2).findViewById<CheckBox>(R.id.cbS).isChecked)
        // A second tap flips it back to 0 with the matching toast.
        rows.row(2).performClick()
        settle()
        settle()
        assertEquals("已关闭张小明的实时通话", toast())
        assertEquals(0, server.households[2].enableNotice)
        assertFalse(rows.row(2).findViewById<CheckBox>(R.id.cbS).isChecked)
    }

    @Test
    fun scannedIndoorUnitIsBoundOnce() {
        // Declares a camera on the device before the bind screen opens its QR reader.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        service().tile(R.id.mRecyclerViewTwo, 5)
        val bind = next<BindIndoorUnitActivity>()
        val reader = bind.findViewById<QRCodeReaderView>(R.id.qrCodeReaderView)
        // Reads the reader's listener from its private field, so the test can feed it decoded text
        // directly instead of camera frames.
        val listener = ReflectionHelpers.getField<QRCodeReaderView.OnQRCodeReadListener>(reader, "mOnQRCodeReadListener")
        // A scan whose request fails leaves the screen open for the next one.
        serverDown { listener.onQRCodeRead("indoor-0001", arrayOf()) }
        assertEquals("发生网络错误", toast())
        assertFalse(bind.isFinishing)
        // The decoder reports every frame that holds the code; only the first read counts.
        listener.onQRCodeRead("indoor-0001", arrayOf())
        // A second, different code after the first read is ignored: the room ends with only
        // indoor-0001.
        listener.onQRCodeRead("indoor-0002", arrayOf())
        settle()
        assertEquals("绑定成功", toast())
        assertEquals(listOf("indoor-0001"), server.rooms[0].indoorUnits)
        assertTrue(bind.isFinishing)
    }

    @Test
    fun shortcutNeedsADeviceNameAndReopensTheSameDoor() {
        // Gives the second device an empty name, which the shortcut refuses.
        server.buildings[0].devices[1].name = ""
        val tiles = service(device = 1)
        tiles.tile(R.id.mRecyclerViewOne, 0)
        next<OpenDoorActivity>().tap(R.id.tvAddShortcut)
        assertEquals("当前门禁无法创建快捷方式", toast())
        // The refusal shows no confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog())

        tiles.findViewById<TabLayout>(R.id.mTabLDevice).getTabAt(0)!!.select()
        tiles.tile(R.id.mRecyclerViewOne, 0)
        next<OpenDoorActivity>().tap(R.id.tvAddShortcut)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Exactly one shortcut must be pinned, labelled with the first device's name. Opening its
        // intent must reach the same door, dev-1001.
        val shortcut = (app.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager).pinnedShortcuts.single()
        assertEquals("1幢单元门", shortcut.shortLabel)
        val reopened = Robolectric.buildActivity(OpenDoorActivity::class.java, shortcut.intent).setup().get()
        reopened.tap(R.id.mTvOpenDoor)
        assertEquals("1幢单元门已打开", toast())
        assertEquals("dev-1001", server.logs.single().deviceUuid)
    }
}
