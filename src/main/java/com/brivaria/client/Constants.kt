package com.brivaria.client

/**
 * Holds shared app IDs, an intent extra key and its action values.
 */
object Constants {
    const val VIDEO_APPID = "YOUR_VIDEO_APP_ID"
    const val SYNC_APPID = "YOUR_SYNC_APP_ID"
    const val KEY_ACTION = "ACTION"

    enum class ACTION {
        ACTION_FINISH
    }

}
