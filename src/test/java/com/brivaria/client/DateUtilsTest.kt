/*
 * Checks that DateUtils.getDateString formats a millisecond time as year-month-day and hour:minute
 * on the 24-hour clock.
 */
package com.brivaria.client

import com.brivaria.client.utils.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.GregorianCalendar

class DateUtilsTest {

    @Test
    fun afternoonTimesShowOnTheTwentyFourHourClock() {
        // GregorianCalendar months count from 0, so 5 is June. 13:05 must come out as 13, not 01.
        assertEquals("2018-06-01 13:05", DateUtils.getDateString(GregorianCalendar(2018, 5, 1, 13, 5).timeInMillis))
    }
}
