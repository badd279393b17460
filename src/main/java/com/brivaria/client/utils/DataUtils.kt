package com.brivaria.client.utils

import java.text.SimpleDateFormat
import java.util.Date

object DataUtils {
    fun getDataString(data: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        return format.format(Date(data))
    }
}
