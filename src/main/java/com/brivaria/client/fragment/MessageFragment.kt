/*
 * Shows the current building's door devices as tabs above two two-column action grids, and sends
 * each tap to the matching activity. A local broadcast whose action is this class's simple name
 * makes updateCurrentBuilding reload the building from BuildingHelper, rebuild the device tabs and
 * call initView, which installs fresh adapters. Both adapters and their click handlers branch on
 * currentBuilding.customerType: a value of 1 gets the longer lists and every other value gets the
 * shorter ones. The selected tab sets device, which the door-grid handlers read when they start a
 * screen.
 */
package com.brivaria.client.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import com.brivaria.client.R
import com.brivaria.client.Helper.BuildingHelper
import com.brivaria.client.activity.AuthOpenDoorActivity
import com.brivaria.client.activity.BindIndoorUnitActivity
import com.brivaria.client.activity.ContactPropertyActivity
import com.brivaria.client.activity.EnablenoticeActivity
import com.brivaria.client.activity.HouseholdsActivity
import com.brivaria.client.activity.LockRecordActivity
import com.brivaria.client.activity.NoticeActivity
import com.brivaria.client.activity.OpenDoorActivity
import com.brivaria.client.activity.PasswordOpenDoorActivity
import com.brivaria.client.activity.SurveillanceSystemActivity
import com.brivaria.client.activity.SwitchCommunityActivity
import com.brivaria.client.activity.VerifyListActivity
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.entity.ApiUserEstateList
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.widgets.itemDecoration.GridDividerItemDecoration
import kotlinx.android.synthetic.main.fragment_message.*
import kotlinx.android.synthetic.main.item_grid.view.*

class MessageFragment : BaseFragment() {
    var list: List<ApiUserEstateList.Estate>? = null
    // Set only by updateCurrentBuilding. The adapters and click handlers dereference it with !!,
    // so it must be loaded before initView runs. updateCurrentBuilding guarantees this by
    // assigning it first.
    var currentBuilding: ApiBuildingList.Page.Building? = null
    // The device of the selected tab. It starts at the first entry of deviceList and changes on
    // tab selection. The door-grid handlers pass its uuid and name to the screens they start.
    var device: ApiBuildingList.Page.Building.Device? = null

    companion object {
        /**
         * Returns a fragment with an empty arguments bundle; nothing in this class reads
         * arguments.
         */
        fun newInstance(): MessageFragment {
            val args = Bundle()
            val fragment = MessageFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRootView = view
        // Within this class, only this receiver calls updateCurrentBuilding. The tabs and grids
        // stay unset until a broadcast arrives or other code calls that method.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                updateCurrentBuilding()
            }
        }
        // The action is javaClass.simpleName, so any local broadcast sent with that exact string
        // triggers a refresh. It is unregistered in onDestroyView, so refreshes cannot touch the
        // synthetic view references after the view is gone.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(receiver, IntentFilter(javaClass.simpleName))
        // Without this call the fragment's onCreateOptionsMenu is not called, and the
        // community-switch item would never appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_common, menu)
        // Reuses the shared menu's first item: it gets a fixed title, and the listener returns
        // true to mark the click as handled.
        menu?.findItem(R.id.menu_item1)?.run {
            title = "切换社区"
            setOnMenuItemClickListener {
                SwitchCommunityActivity.start(mActivity!!)
                true
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    // Runs again on every building refresh. Each run sets a new layout manager and adapter, so
    // item counts and labels follow the latest customerType. The itemDecorationCount check keeps
    // repeated runs from stacking extra dividers.
    private fun initView() {
        mRecyclerViewOne.run {
            layoutManager = GridLayoutManager(this@MessageFragment.context!!, 2, GridLayoutManager.VERTICAL, false)
            if (itemDecorationCount == 0) addItemDecoration(GridDividerItemDecoration(1, ContextCompat.getColor(mActivity!!, R.color.divider)))
            adapter = DoorGridAdapter()
            (adapter as DoorGridAdapter).mListen = {
                if (currentBuilding!!.customerType == 1) {
                    // The index is the adapter position, so these cases follow the order of
                    // DoorGridAdapter.ownerNames: 0 to 3.
                    when (it) {
                        0 -> {
                            // 远程开门
                            OpenDoorActivity.start(mActivity!!, currentBuilding!!.houseHoldId!!, device!!.deviceUuid!!, device!!.deviceName!!)
                        }
                        1 -> {
                            // 密码开门
                            PasswordOpenDoorActivity.start(mActivity!!, device!!.deviceUuid!!, currentBuilding!!.houseHoldId!!)
                        }
                        2 -> {
                            AuthOpenDoorActivity.start(mActivity!!, device!!.deviceUuid!!)
                        }
                        3 -> {
                            // 开门记录
                            LockRecordActivity.start(mActivity!!, device!!.deviceUuid!!)
                        }
                        else -> {
                        }
                    }
                } else {
                    // With any other customerType the door grid has one item, so index 0 is the
                    // only one that can arrive.
                    if (it == 0)
                        // 开门记录
                        LockRecordActivity.start(mActivity!!, device!!.deviceUuid!!)
                }
            }
        }
        mRecyclerViewTwo.run {
            layoutManager = GridLayoutManager(this@MessageFragment.context!!, 2, GridLayoutManager.VERTICAL, false)
            if (itemDecorationCount == 0) addItemDecoration(GridDividerItemDecoration(1, ContextCompat.getColor(mActivity!!, R.color.divider)))
            adapter = ServiceGridAdapter()
            (adapter as ServiceGridAdapter).mListen = {
                if (currentBuilding!!.customerType == 1) {
                    // The cases follow the order of ServiceGridAdapter.ownerNames. Case 1 unwraps
                    // roomId with !! and throws on null, while cases 0, 4 and 5 pass roomId
                    // without unwrapping it.
                    when (it) {
                        0 -> {
                            // 住户管理
                            HouseholdsActivity.start(mActivity!!, currentBuilding!!.roomId, currentBuilding!!.houseHoldId!!)
                        }
                        1 -> {
                            //审核住户
                            VerifyListActivity.start(mActivity!!, currentBuilding!!.roomId!!, currentBuilding!!.houseHoldId!!)
                        }
                        2 -> {
                            // 联系物业
                            ContactPropertyActivity.start(mActivity!!)
                        }
                        3 -> {
                            //通知公告
                            NoticeActivity.start(mActivity!!, currentBuilding!!.estateId!!)
                        }
                        4 -> {
                            // 视频对讲
                            EnablenoticeActivity.start(mActivity!!, currentBuilding!!.roomId)
                        }
                        5 -> {
                            // 室内机绑定
                            BindIndoorUnitActivity.start(mActivity!!, currentBuilding!!.roomId, currentBuilding!!.houseHoldId)
                        }
                        6 -> {
                            // 视频监控
                            SurveillanceSystemActivity.start(mActivity!!)
                        }
                        else -> {
                        }
                    }
                } else {
                    // Indices follow ServiceGridAdapter.otherNames: 0 and 1.
                    when (it) {
                        0 -> {
                            // 联系物业
                            ContactPropertyActivity.start(mActivity!!)
                        }
                        1 -> {
                            //通知公告
                            NoticeActivity.start(mActivity!!, currentBuilding!!.estateId!!)
                        }
                    }
                }
            }
        }

    }

    // Assigned in onViewCreated. If onDestroyView ran before that, reading it would throw
    // UninitializedPropertyAccessException.
    lateinit var receiver: BroadcastReceiver
    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(receiver)
        super.onDestroyView()
    }

    // Fails with a NullPointerException if BuildingHelper.get() returns null or estateName is
    // null. Example: a building with three devices gives three tabs and device set to the first
    // entry. Selecting the third tab then sets device to deviceList[2].
    fun updateCurrentBuilding() {
        currentBuilding = BuildingHelper.get()
        initToolbar(currentBuilding!!.estateName!!)
        if (currentBuilding!!.deviceList != null && currentBuilding!!.deviceList!!.isNotEmpty()) {
            val list = currentBuilding!!.deviceList!!
            device = list[0]
            // Clears the old tabs before adding new ones, so repeated broadcasts do not build up
            // duplicate tabs.
            mTabLDevice.removeAllTabs()
            list.forEach {
                // The !! means a null element in deviceList throws here.
                mTabLDevice.addTab(mTabLDevice.newTab().setText(it!!.deviceName))
            }
            // Replaces any listener set by an earlier refresh. It re-reads currentBuilding's
            // deviceList at click time, and the size check keeps a tab position from indexing past
            // a shorter list.
            mTabLDevice.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    val position = tab!!.position
                    val deviceList = currentBuilding!!.deviceList!!
                    if (deviceList.size > position)
                        device = deviceList[position]
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

            })
            mLLDevice.visibility = View.VISIBLE
            mTvHint.visibility = View.GONE
            initView()
        } else {
            // With no devices, device keeps whatever value an earlier refresh gave it. initView
            // still runs, so the grids are rebuilt either way.
            mLLDevice.visibility = View.GONE
            mTvHint.visibility = View.VISIBLE
            initView()
        }
    }

    // ownerNames/ownerImgs and otherNames/otherImgs are paired by index. Each pair must keep the
    // same length and order, or binding shows mismatched icons or goes out of bounds.
    inner class DoorGridAdapter : RecyclerView.Adapter<SimpleViewHolder>() {

        val ownerNames = listOf("远程开门", "密码开门", "授权开门", "开门记录")
        val ownerImgs = listOf(R.mipmap.ic_yuancheng_154x154, R.mipmap.ic_mimakaimen_154x154,
                R.mipmap.ic_shouquan_154x154, R.mipmap.ic_kaimenjilu_154x154)
        val otherNames = listOf("开门记录")
        val otherImgs = listOf(R.mipmap.ic_kaimenjilu_154x154)

        override fun getItemCount(): Int {
            // Owner layout has 4 items; every other customerType has 1.
            return if (currentBuilding!!.customerType == 1) ownerNames.size else otherNames.size
        }

        /**
         * initView assigns this right after creating the adapter. A click before that assignment
         * would throw.
         */
        lateinit var mListen: (Int) -> Unit

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            // layoutInflater is the enclosing fragment's, reachable because this is an inner
            // class.
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_grid, parent, false))
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            holder.itemView.run {
                if (currentBuilding!!.customerType == 1) {
                    mImgIcon.setImageResource(ownerImgs[position])
                    mTvName.text = ownerNames[position]
                } else {
                    mImgIcon.setImageResource(otherImgs[position])
                    mTvName.text = otherNames[position]
                }
                // The position captured at bind time is the index the initView handler's when
                // branches on.
                setOnClickListener { mListen(position) }
            }
        }

    }

    // Its name and icon lists follow the same pairing rule as DoorGridAdapter's. Entries 4 and 5
    // of ownerImgs share the same icon.
    inner class ServiceGridAdapter : RecyclerView.Adapter<SimpleViewHolder>() {

        val ownerNames = listOf("住户管理", "审核住户", "联系物业", "通知公告", "视频对讲", "室内机绑定", "视频监控")
        val ownerImgs = listOf(R.mipmap.ic_zhuhuguanli_154x154, R.mipmap.ic_shenhe_154x154,
                R.mipmap.ic_lianxi_154x154, R.mipmap.ic_tongzhi_154x154, R.mipmap.ic_tonghua,
                R.mipmap.ic_tonghua, R.mipmap.ic_shipin_154x154)
        val otherNames = listOf("联系物业", "通知公告")
        val otherImgs = listOf(R.mipmap.ic_lianxi_154x154, R.mipmap.ic_tongzhi_154x154)

        override fun getItemCount(): Int {
            // Owners get 7 - 1 = 6 items, positions 0 to 5, so binding covers only the first six
            // names and icons. Every other customerType gets 2.
            return if (currentBuilding!!.customerType == 1) ownerNames.size - 1 else otherNames.size
        }

        lateinit var mListen: (Int) -> Unit

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_grid, parent, false))
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            holder.itemView.run {
                // customerType is checked again here, so the list used for binding matches the one
                // that getItemCount sized.
                if (currentBuilding!!.customerType == 1) {
                    mImgIcon.setImageResource(ownerImgs[position])
                    mTvName.text = ownerNames[position]
                } else {
                    mImgIcon.setImageResource(otherImgs[position])
                    mTvName.text = otherNames[position]
                }
                setOnClickListener { mListen(position) }
            }
        }

    }

}
