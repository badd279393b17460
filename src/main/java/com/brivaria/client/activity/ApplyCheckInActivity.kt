/*
 * Collects a chain of selections (city, estate, alley, building, room) before moving on to the
 * application form. Each selection arrives as a parcelable extra on a local broadcast whose action
 * is this class's simple name, so the receiver set up in onCreate holds all the selection state
 * and refreshes the labels. The row click handlers only open a picker once the levels above it are
 * chosen. The next button turns on only while a room is held, and it hands the chosen estate,
 * alley, building and room to ApplicationInformationActivity.
 */
package com.brivaria.client.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.Menu

import com.brivaria.client.Constants
import com.brivaria.client.R
import com.brivaria.client.retrofit.entity.ApiAlleyList
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.entity.ApiEstateList
import com.brivaria.client.retrofit.entity.ApiExistcityList
import com.brivaria.client.retrofit.entity.ApiRoomList
import com.blankj.utilcode.util.ToastUtils
import kotlinx.android.synthetic.main.activity_apply_check_in.*

/**
 * 申请入驻
 */
class ApplyCheckInActivity : BaseActivity() {
    // The KEY_ constants are the extra names the receiver reads the selected objects from.
    companion object {
        const val KEY_CITY_CODE = "cityCode"
        const val KEY_ESTATEID = "estateId"
        const val KEY_ALLEYID = "alleyId"
        const val KEY_ROOM = "room"
        const val KEY_BUILDINGID = "KEY_BUILDINGID"
        /**
         * Starts the screen with no extras, because every selection reaches it later by broadcast.
         */
        fun start(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    ApplyCheckInActivity::class.java
                )
            )
        }
    }


    // Each field is nulled whenever a level above it receives a new value, so a stale lower choice
    // never survives a change higher up.
    var cityCode: ApiExistcityList.City? = null
    var estateId: ApiEstateList.Page.Estate? = null
    var alleyId: ApiAlleyList.Page.Alley? = null
    var buildingId: ApiBuildingList.Page.Building? = null
    var room: ApiRoomList.Page.Room? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_check_in)
        initToolbar("申请社区")
        this.initView()
        broadcastReceiver =  object : BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent) {
                // Only the finish action is checked here; a finish broadcast closes the screen and
                // ignores any other extras it carries.
                if(intent.getSerializableExtra("ACTION")==Constants.ACTION.ACTION_FINISH) {
                    this@ApplyCheckInActivity.finish()
                    return
                }
                // A newly selected level resets every level below it
                val city = intent.getParcelableExtra<ApiExistcityList.City>(KEY_CITY_CODE)
                if(city!=null) {
                    cityCode = city
                    estateId = null
                    alleyId = null
                    buildingId = null
                    room = null
                }
                // This runs whenever a city is held, not only when a new one arrived. So both
                // lower labels are blanked on every broadcast and then refilled from the surviving
                // state. For example, a broadcast carrying only a room blanks tvCommunity, refills
                // it from estateId, then fills tvBuilding at the room step.
                if(cityCode!=null){
                    tvCity.text = cityCode!!.city
                    tvCommunity.text = ""
                    tvBuilding.text = ""
                }
                val estate = intent.getParcelableExtra<ApiEstateList.Page.Estate>(KEY_ESTATEID)
                if(estate!=null) {
                    estateId = estate
                    alleyId = null
                    buildingId = null
                    room = null
                }
                if(estateId!=null){
                    tvCommunity.text = estateId!!.estateName
                    tvBuilding.text = ""
                }
                val alley = intent.getParcelableExtra<ApiAlleyList.Page.Alley>(KEY_ALLEYID)
                if(alley!=null){
                    alleyId = alley
                    buildingId = null
                    room = null
                }
                // Picking an alley or a building sets no label of its own; tvBuilding only shows
                // text once a room is held.
                if(alleyId!=null){
                    tvBuilding.text = ""
                }
                val building = intent.getParcelableExtra<ApiBuildingList.Page.Building>(KEY_BUILDINGID)
                if(building!=null) {
                    buildingId = building
                    room = null
                }
                val newRoom = intent.getParcelableExtra<ApiRoomList.Page.Room>(KEY_ROOM)
                if(newRoom!=null) {
                    room = newRoom
                }
                // This is re-evaluated on every broadcast. Any new higher-level choice nulls room
                // above, so the button stays disabled until a room arrives again.
                if(room!=null){
                    tvBuilding.text = "${room!!.buildingName} ${room!!.roomNumber}"
                    this@ApplyCheckInActivity.btnNext.isEnabled = true
                }else{
                    this@ApplyCheckInActivity.btnNext.isEnabled = false
                }
            }
        }
        // The filter action is the string "ApplyCheckInActivity", so senders must broadcast with
        // exactly that action on the application context's LocalBroadcastManager.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
            broadcastReceiver!!,
            IntentFilter(this.javaClass.simpleName)
        )
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater?.inflate(R.menu.menu_common, menu)
        val item1 = menu?.findItem(R.id.menu_item1)
        item1?.title = "申请记录"
        item1?.setOnMenuItemClickListener {
            ApplicationRecordActivity.start(this)
            true
        }
        return super.onCreateOptionsMenu(menu)
    }
    // Assigned in onCreate, and onDestroy relies on it being non-null.
    var broadcastReceiver:BroadcastReceiver?=null

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate, so the receiver no longer points at this destroyed
        // activity.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver!!)
    }
    private fun initView() {
        llCity.setOnClickListener {
            SelectCityActivity.start(this)
        }
        llCommunity.setOnClickListener {
            if(cityCode!=null) {
                SelectEstateActivity.start(this, cityCode!!)
            } else ToastUtils.showShort("请先选择城市")
        }
        // The city is checked first, so with nothing chosen the toast asks for a city. The
        // building row then opens the alley picker for the chosen estate.
        llBuilding.setOnClickListener {
            if(cityCode==null) {
                ToastUtils.showShort("请先选择城市")
                return@setOnClickListener
            }
            if(estateId!=null) {
                SelectAlleyActivity.start(this, estateId!!)
            }else {
                ToastUtils.showShort("请先选择小区")
            }

        }
        btnNext.setOnClickListener {
            // The city is not passed on. The other four values are nullable by type, but the
            // button is enabled only while a room is set.
            ApplicationInformationActivity.start(this,estateId, alleyId, buildingId, room)
        }
    }
}
