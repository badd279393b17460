package com.brivaria.client.utils

import android.app.Activity
import android.app.DatePickerDialog
import java.util.Calendar

object DatePickerDialogHandler {

    fun interface OnClickListener {
        /**
         * month is zero-based, as the framework's picker gives it.
         */
        fun onClick(dialog: DatePickerDialog?, year: Int, month: Int, dayOfMonth: Int)
    }

    /**
     * A date dialog limited to min..max that opens on current; the caller shows it.
     */
    fun newInstance(activity: Activity, min: Calendar, max: Calendar, current: Calendar, listener: OnClickListener): DatePickerDialog {
        lateinit var dialog: DatePickerDialog
        dialog = DatePickerDialog(activity, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            listener.onClick(dialog, year, month, dayOfMonth)
        }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH))
        dialog.datePicker.minDate = min.timeInMillis
        dialog.datePicker.maxDate = max.timeInMillis
        return dialog
    }
}
