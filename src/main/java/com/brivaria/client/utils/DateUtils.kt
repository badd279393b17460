/*
 * Formats epoch milliseconds as year-month-day hour:minute text, using the default locale and time
 * zone.
 */
package com.brivaria.client.utils

import java.text.SimpleDateFormat
import java.util.Date

object DateUtils {
    fun getDateString(date: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        return format.format(Date(date))
    }
}
