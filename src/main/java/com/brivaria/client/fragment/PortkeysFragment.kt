/*
 * Shows the user's current community and routes to community-related screens. On resume, if no
 * building is selected yet, it fetches the building list. A non-empty list leads to initData,
 * which picks a building, stores it in BuildingHelper, shows the normal panel and notifies
 * MessageFragment. A failed request or an empty list leads to applyList, which shows the verifying
 * panel when an application is pending. A local broadcast named after this class re-reads the
 * building from BuildingHelper. It is registered in onViewCreated and removed in onDestroyView.
 */
package com.brivaria.client.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.brivaria.client.Helper.BuildingHelper
import com.brivaria.client.R
import com.brivaria.client.activity.ApplyCheckInActivity
import com.brivaria.client.activity.CardManagementActivity
import com.brivaria.client.activity.SwitchCommunityActivity
import com.brivaria.client.activity.UploadFaceActivity
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiApplyList
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.retrofit.service.PortkeysService
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PortkeysFragment : BaseFragment() {



    /**
     * Created and registered in onViewCreated, so onDestroyView can unregister it only after
     * onViewCreated has run.
     */
    lateinit var receiver: BroadcastReceiver

    companion object {
        const val KEY_CITY_CODE = "UPDATE"

        /**
         * The arguments Bundle stays empty; the fragment reads nothing from it.
         */
        fun newInstance(): PortkeysFragment {
            val args = Bundle()
            val fragment = PortkeysFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_portkeys, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRootView = view

        val toolbar = this.initToolbar("社区助手")!!
        toolbar?.inflateMenu(R.menu.menu_common);
        toolbar?.menu?.findItem(R.id.menu_item1)?.let {
            it.title = "申请社区"
            it.setOnMenuItemClickListener {
                ApplyCheckInActivity.start(mActivity!!)
                true
            }
        }

        this.view!!.findViewById<Button>(R.id.btnApply).setOnClickListener {
            ApplyCheckInActivity.start(mActivity!!)
        }

        view.findViewById<LinearLayout>(R.id.mLLSwitchCommunity).setOnClickListener {
            SwitchCommunityActivity.start(mActivity!!)
        }

        view.findViewById<LinearLayout>(R.id.mLLCard).setOnClickListener {
            // currentBuilding is passed as it is, so it is null if tapped before a building has
            // been chosen.
            CardManagementActivity.start(mActivity!!, currentBuilding)
        }

        view.findViewById<LinearLayout>(R.id.mLLFace).setOnClickListener {
            // Needs currentBuilding and its buildingId, estateId, roomNumber and identityCode to
            // be non-null when tapped, because each is forced with !!.
            UploadFaceActivity.start(mActivity!!, currentBuilding!!.buildingId!!, currentBuilding!!.estateId!!, currentBuilding!!.roomNumber!!, currentBuilding!!.identityCode!!)
        }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                updateCurrentBuilding()
            }
        }
        val localBroadcastManager = LocalBroadcastManager.getInstance(activity!!)
        // The action is the class's simple name, so any local broadcast of
        // Intent("PortkeysFragment") calls updateCurrentBuilding; initData uses the same scheme to
        // reach MessageFragment.
        localBroadcastManager.registerReceiver(receiver, IntentFilter(javaClass.simpleName))
    }

    override fun onResume() {
        super.onResume()

        // The list is fetched only while no building is chosen; later changes arrive through the
        // receiver instead of a refetch on each resume.
        if (currentBuilding == null) {
            get()
        }

    }

    /**
     * Null until initData or updateCurrentBuilding assigns it.
     */
    var currentBuilding: ApiBuildingList.Page.Building? = null
    /**
     * Assigned only on a successful building-list response, just before initData reads it.
     */
    lateinit var body: ApiBuildingList

    private fun get() {
        // limit 1000 is meant to fetch every building in one page, because the saved room is
        // searched only within this list.
        RetrofitHelper.service(PortkeysService::class.java).buildingList(limit = 1000).enqueue(object : Callback<ApiBuildingList> {
            override fun onFailure(call: Call<ApiBuildingList>?, t: Throwable?) {
                XLog.w("", t)
            }

            // A successful response goes to initData and any other response goes to applyList;
            // exceptions, including those from the !! forcing, are logged and dropped.
            override fun onResponse(call: Call<ApiBuildingList>?, response: Response<ApiBuildingList>?) {
                dismissProgressDialog()
                try {
                    if (RetrofitHelper.isSuccess(response!!)) {
                        body = response.body()!!
                        initData()
                    } else {
                        applyList()
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                }
            }
        })
    }

    private fun initData() {
        // No buildings means the user has none yet, so applyList checks for a pending application
        // instead.
        if (body.page!!.list!!.isEmpty()) {
            applyList()
            return
        }

        // The first stored RConifg row supplies the saved roomId and currentEstateId.
        val conifg = mRealm.where(RConifg::class.java).findFirst()

        // the saved room is used only if exactly one building matches it, otherwise the first building
        currentBuilding = if (conifg != null && conifg.roomId != null) {
            var match: ApiBuildingList.Page.Building? = null
            var flag = false
            // With two or more matches, match ends up null, so one match gives that item and two
            // matches fall back to list[0].
            body.page?.list?.forEach {
                // Both fields must equal the saved values; for example, with list [A(room 5,
                // estate 1), B(room 5, estate 2)] and saved room 5, estate 2, only B matches and
                // becomes current.
                if (it?.roomId == conifg.roomId && it?.estateId == conifg.currentEstateId) {
                    if (!flag) {
                        match = it
                        flag = true
                    } else {
                        match = null
                    }
                }
            }

            if (match == null) {
                body.page!!.list!![0]!!
            } else
                match
        } else {
            body.page!!.list!![0]!!
        }

        // BuildingHelper is reset and then given the chosen building, which updateCurrentBuilding
        // later reads back through BuildingHelper.get().
        BuildingHelper.init()
        BuildingHelper.update(currentBuilding!!)
        view!!.findViewById<TextView>(R.id.mTvEstateName).run {
            text = currentBuilding?.estateName
        }

        // Normal panel state: the empty and verifying layouts are hidden, and the switch-community
        // and building layouts are shown; updateCurrentBuilding sets the same four states.
        view!!.findViewById<LinearLayout>(R.id.mLLEmpty).run {
            visibility = View.GONE
        }
        view!!.findViewById<LinearLayout>(R.id.mLLVerifying).run {
            visibility = View.GONE
        }
        view!!.findViewById<LinearLayout>(R.id.mLLSwitchCommunity).run {
            visibility = View.VISIBLE
        }
        view!!.findViewById<LinearLayout>(R.id.mLLNotNull).run {
            visibility = View.VISIBLE
        }

        // Sent only after a building has been chosen, under MessageFragment's simple name as the
        // action.
        LocalBroadcastManager.getInstance(mActivity!!).sendBroadcast(Intent(MessageFragment::class.java.simpleName))
    }

    private fun applyList() {
        RetrofitHelper.service(DoorService::class.java).applyList().enqueue(object : Callback<ApiApplyList> {
            override fun onFailure(call: Call<ApiApplyList>?, t: Throwable?) {
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiApplyList>?, response: Response<ApiApplyList>?) {
                try {
                    if (RetrofitHelper.isSuccess(response!!)) {
                        if (response.body()?.page?.list != null && response.body()?.page?.list!!.isNotEmpty()) {
                            // Only the first application with applyStatus 0 counts; if none has
                            // that status or the list is null or empty, the layouts keep their
                            // current visibility.
                            val pending = response.body()?.page?.list?.firstOrNull() {
                                it.applyStatus == 0
                            }
                            if (pending != null) {
                                // Verifying state: the empty and building layouts are hidden, and
                                // switch-community and verifying are shown.
                                view!!.findViewById<LinearLayout>(R.id.mLLEmpty).run {
                                    visibility = View.GONE
                                }
                                view!!.findViewById<LinearLayout>(R.id.mLLNotNull).run {
                                    visibility = View.GONE
                                }
                                view!!.findViewById<LinearLayout>(R.id.mLLSwitchCommunity).run {
                                    visibility = View.VISIBLE
                                }
                                view!!.findViewById<LinearLayout>(R.id.mLLVerifying).run {
                                    visibility = View.VISIBLE
                                }

                                view!!.findViewById<TextView>(R.id.mTvEstateName).run {
                                    // The name shown comes from the pending application, because
                                    // no building exists yet.
                                    text = pending.estateName
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception while reading the response is logged, and a short toast is
                    // shown.
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }
            }

        })
    }

    override fun onDestroyView() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(activity!!)
        // Unregistered before super.onDestroyView, matching the registration in onViewCreated so
        // the receiver does not outlive the view.
        localBroadcastManager.unregisterReceiver(receiver)
        super.onDestroyView()
    }

    fun updateCurrentBuilding() {
        // Reads the building that BuildingHelper currently holds; it must be non-null because
        // estateName is read through !!. Unlike initData, this sends no broadcast to
        // MessageFragment.
        currentBuilding = BuildingHelper.get()
        view!!.findViewById<LinearLayout>(R.id.mLLEmpty).run {
            visibility = View.GONE
        }
        view!!.findViewById<LinearLayout>(R.id.mLLVerifying).run {
            visibility = View.GONE
        }
        view!!.findViewById<LinearLayout>(R.id.mLLSwitchCommunity).run {
            visibility = View.VISIBLE
        }
        view!!.findViewById<LinearLayout>(R.id.mLLNotNull).run {
            visibility = View.VISIBLE
        }
        view!!.findViewById<TextView>(R.id.mTvEstateName).run {
            text = currentBuilding!!.estateName
        }
    }
}
