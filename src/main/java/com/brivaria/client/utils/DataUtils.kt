package com.brivaria.client.utils

import java.text.SimpleDateFormat
import java.util.Date

object DataUtils {
    fun getDataString(data: Long): String {
        // hh is the 12-hour field: 13:05 prints as 01:05.
        val format = SimpleDateFormat("yyyy-MM-dd hh:mm")
        return format.format(Date(data))
    }
}
