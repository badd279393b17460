/*
 * Provides shared plumbing for the app's fragments. onCreate opens a Realm and builds a
 * non-cancelable progress dialog, and onDestroy cancels every call in mCallList and then closes
 * that Realm. The default onCreateView only returns mRootView, so a subclass must build it with
 * initRootView first, and the toolbar helpers look up R.id.mToolbar inside that root. Views passed
 * to setPressAnime or setClickListener get this fragment as their touch or click listener, so a
 * subclass overrides onClick to react, while onTouch only changes elevation.
 */
package com.brivaria.client.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.brivaria.client.R

import io.realm.Realm

import retrofit2.Call

open class BaseFragment : Fragment(), View.OnTouchListener, View.OnClickListener {

    protected var mActivity: Activity? = null
    protected var mActionBar: ActionBar? = null
    protected var mToolbar: Toolbar? = null
    /**
     * Valid only between onCreate, which opens it, and onDestroy, which closes it.
     */
    protected lateinit var mRealm: Realm
    protected lateinit var mProgressDialog: ProgressDialog
    protected var mHandler: Handler = Handler()
    /**
     * A subclass adds the calls it starts here so onDestroy can cancel them; null entries are
     * allowed and skipped.
     */
    protected var mCallList: MutableList<Call<*>?> = ArrayList()
    /**
     * Must be assigned, by initRootView or by a subclass, before onCreateView or a toolbar helper
     * reads it, or the lateinit access throws.
     */
    protected lateinit var mRootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mRealm = Realm.getDefaultInstance()
        mActivity = activity
        // Built once per fragment with the activity as context; show and dismiss reuse this
        // instance.
        mProgressDialog = ProgressDialog(mActivity)
        mProgressDialog.setCancelable(false)
        mProgressDialog.setMessage("请稍候...")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Returns the view a subclass prepared earlier, typically in its own onCreate after
        // calling initRootView.
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        for (call in mCallList) {
            call?.cancel()
        }
        mCallList.clear()
        // Runs after the calls are cancelled, so code that closes over this fragment is not left
        // holding a live Realm.
        mRealm.close()
    }

    /**
     * 设置按下效果
     */
    protected fun setPressAnime(vararg views: View) {
        views.forEach {
            it.setOnTouchListener(this)
        }
    }

    /**
     * 设置点击事件
     */
    protected fun setClickListener(vararg views: View) {
        views.forEach {
            it.setOnClickListener(this)
        }
    }

    override fun onClick(v: View) {}

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lifts the view by 5 dp while pressed; at density 2.0 that is 10 px.
                    // translationZ exists only from Lollipop, hence the version check.
                    v.translationZ = resources.displayMetrics.density * 5
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Up, cancel and outside events all drop the view back to zero, so an
                    // interrupted press does not leave it raised.
                    v.translationZ = 0f
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // after the elevation change.
        return false
    }

    protected fun initRootView(resId: Int) {
        // Inflates with no parent, so the layout params on the resource's root element are not
        // applied to a container.
        mRootView = View.inflate(mActivity, resId, null)
    }

    /**
     * 初始化toolbar
     */
    protected fun initToolbar() {
        mToolbar = mRootView.findViewById<View>(R.id.mToolbar) as Toolbar
    }

    /**
     * 初始化toolbar(返回按钮)
     */
    protected fun initToolbarWithBack(title: String) {
        mToolbar = mRootView.findViewById<View>(R.id.mToolbar) as Toolbar
        mToolbar!!.setTitle(title)
        if (mToolbar != null) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            mActionBar = (activity as AppCompatActivity).supportActionBar
            //使有back键可用
            if (mActionBar != null) {
                mActionBar!!.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
                mActionBar!!.setDefaultDisplayHomeAsUpEnabled(true)
            }
        }
    }

    /**
     * 初始化toolbar
     */
    protected fun initToolbar(title: String): Toolbar? {
        mToolbar = mRootView.findViewById<View>(R.id.mToolbar) as Toolbar
        mToolbar!!.setTitle(title)
        return mToolbar
    }

    protected fun showProgressDialog() {
        mProgressDialog.show()
    }

    protected fun dismissProgressDialog() {
        mProgressDialog.dismiss()
    }
}
