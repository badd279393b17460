/*
 * Builds the app's dialogs: a spinner progress dialog, alert dialogs with one or two buttons, and
 * single-field input dialogs. Button presses go to the nested listener interfaces or to a platform
 * click listener. Both input dialogs reach the keyboard the same way: the field's focus listener
 * clears the window flag that hides the soft keyboard, and the show listener calls showKeyboard.
 */
package com.brivaria.client.utils

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.brivaria.client.R
import com.blankj.utilcode.util.SizeUtils
import android.view.inputmethod.InputMethodManager

object DialogUtils {
    /**
     * 显示加载对话框
     */
    fun showProgressDialog(activity: Activity, message: Int): ProgressDialog {
        // Resolves the string resource through the activity and delegates to the String overload.
        val msg = activity.getString(message)
        return showProgressDialog(activity, msg)
    }

    fun showProgressDialog(activity: Activity, message: String): ProgressDialog {

        // Built on the caller's thread but shown on the UI thread, so it may not be visible yet
        // when returned. If the activity is finishing it is never shown, yet still returned. Not
        // cancelable, so the caller must dismiss it.
        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage(message)
        progressDialog.setCancelable(false)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        activity.runOnUiThread {
            if (!activity.isFinishing) {
                progressDialog.show()
            }
        }
        return progressDialog
    }

    interface OnClickListener {
        fun onPositiveClick(dialog: DialogInterface, id: Int)
        fun onNegativeClick(dialog: DialogInterface, id: Int)
    }

    interface OnEditTextClickListener {
        fun onPositiveClick(dialog: DialogInterface, editText: EditText)
        fun onNegativeClick(dialog: DialogInterface, editText: EditText)
    }

    /**
     * Dialog防 back 穿透
     */
    fun setDialogOnBackKey(dialog: Dialog, onKeyListener: DialogInterface.OnKeyListener?) {
        // Sees both the down and up event of each press. For back, a given listener alone decides
        // whether the event is consumed; with none, back dismisses the dialog. Other keys return
        // false and get default handling.
        dialog.setOnKeyListener { dialogInterface, keyCode, event ->
            if (onKeyListener != null && keyCode == KeyEvent.KEYCODE_BACK) {
                return@setOnKeyListener onKeyListener.onKey(dialogInterface, keyCode, event)
            }
            if (onKeyListener == null && keyCode == KeyEvent.KEYCODE_BACK) {
                dialogInterface.dismiss()
            }
            false
        }
    }

    /**
     * 显示系统AlertDialog
     */
    fun showSystemDialog(context: Context, title: String?, message: String, onClickListener: DialogInterface.OnClickListener): AlertDialog {
        // Built on the application context, so the system-alert window type is set before show to
        // give it a window without an activity. The single button runs the caller's listener, then
        // cancels.
        val builder = AlertDialog.Builder(context.applicationContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("确定") { dialogInterface, id ->
                    onClickListener.onClick(dialogInterface, id)
                    dialogInterface.cancel()
                }
        // A null or empty title leaves the dialog untitled.
        if (title != null && title.isNotEmpty()) {
            builder.setTitle(title)
        }
        val alertDialog = builder.create()
        val window = alertDialog.window
        window!!.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
        alertDialog.show()
        return alertDialog
    }

    fun showPromptDialog(context: Activity, title: String?, message: String): AlertDialog {
        // Not cancelable, so only its single button, which just cancels it, closes it.
        val builder = AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("确定") { dialogInterface, _ -> dialogInterface.cancel() }
        if (title != null && title.isNotEmpty()) {
            builder.setTitle(title)
        }
        val alertDialog = builder.create()
        alertDialog.show()
        return alertDialog
    }

    /**
     * 显示警告信息
     */
    fun showWarningDialog(activity: Activity, title: String?, message: String, onClickListener: OnClickListener): AlertDialog {
        val alertBuilder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
        alertBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定") { dialogInterface, id -> onClickListener.onPositiveClick(dialogInterface, id) }
                .setNegativeButton("取消") { dialogInterface, id -> onClickListener.onNegativeClick(dialogInterface, id) }
        if (title != null && title.isNotEmpty()) {
            alertBuilder.setTitle(title)
        }
        val alertDialog = alertBuilder.create()
        // Only the two buttons close it, dismissing after their listener runs. Shown only while
        // the activity is alive; otherwise it is returned unshown.
        if (!activity.isFinishing && !activity.isDestroyed) {
            alertDialog.show()
        }
        return alertDialog
    }

    /**
     * 输入数字
     */
    fun numberEditorDialog(activity: Activity, textView: TextView, title: String) {
        // The length filter counts every character, the decimal point included, so 12345.67 fills
        // all 8.
        val edittext = EditText(activity)
        //设置长度限制
        edittext.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(8))//设置最大长度为8
        edittext.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL//设置输入类型为纯数字+浮点数
        edittext.gravity = Gravity.CENTER// edit gravity
        textView.text.toString()

        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)
        builder.setTitle(title)
        builder.setView(edittext)
        builder.setPositiveButton("确定") { _, _ ->
            val value = edittext.text.toString().trim { it <= ' ' }
            if (value != "") {
                textView.text = value
            }
        }
        builder.setNegativeButton("取消", null)
        val dialog = builder.create()
        // Clearing the flag once the field has focus lets showKeyboard, called from the show
        // listener, raise the keyboard.
        edittext.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }
        }
        dialog.setOnShowListener { showKeyboard(edittext) }
        dialog.show()
    }

    fun editTextDialog(activity: Activity, listener: OnEditTextClickListener, hint: String = ""): AlertDialog {
        val edittext = EditText(activity)
        edittext.hint = hint
        val layout = FrameLayout(activity)
        layout.addView(edittext)
        // The cast holds because addView gave the field FrameLayout params; the wrapper is what
        // lets the 16dp side and 4dp top and bottom margins apply.
        val layoutParams = edittext.layoutParams as FrameLayout.LayoutParams
        layoutParams.setMargins(SizeUtils.dp2px(16F), SizeUtils.dp2px(4F), SizeUtils.dp2px(16F), SizeUtils.dp2px(4F))
        edittext.layoutParams = layoutParams

        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)
        builder.setView(layout)
        builder.setPositiveButton("确定") { dialogInterface, _ ->
            listener.onPositiveClick(dialogInterface, edittext)
        }
        builder.setNegativeButton("取消") { dialogInterface, _ ->
            listener.onNegativeClick(dialogInterface, edittext)
        }
        // Returned unshown, so the caller must call show before the keyboard appears. Both buttons
        // hand the field to the listener so its text can be read.
        val dialog = builder.create()
        edittext.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }
        }
        dialog.setOnShowListener { showKeyboard(edittext) }
        return dialog
    }

    /**
     * dialog打开软键盘
     */
    fun showKeyboard(editText: EditText?) {
        // A null field is ignored; focus is requested first because showSoftInput acts on the
        // focused view.
        if (editText != null) {
            //设置可获得焦点
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            //请求获得焦点
            editText.requestFocus()
            //调用系统输入法
            val inputManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(editText, 0)
        }
    }

}
