/*
 * Gives the current time as text in two formats.
 */
package com.ralviria.ctrain_android.helpers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DateHelper {

    /**
     * The value is epoch milliseconds as text, e.g. "1700000000000".
     */
    fun getMillisDate() : String {
        return System.currentTimeMillis().toString()
    }

    fun getOfflineCurrentDate() : String {
        val cal = Calendar.getInstance()
        // The English locale keeps the digits ASCII, HH is the 24-hour clock, and the device's
        // default time zone applies.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        return sdf.format(cal.time)
    }
}
