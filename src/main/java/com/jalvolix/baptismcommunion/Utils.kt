/*
 * Formats byte counts as readable sizes and epoch milliseconds as local date-time text.
 */
package com.jalvolix.baptismcommunion

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.math.log10
import kotlin.math.pow

object Utils {

    @JvmStatic
    fun getFileSize(size: Long): String {
        if (size <= 0) return "0"
        val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB")
        // This is the power of 1024 at or below size. For 1536, log10(1536)/log10(1024)≈1.06
        // truncates to 1, so the result is "1.5 KB".
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / 1024.0.pow(digitGroups.toDouble())
        ) + " " + units[digitGroups]
    }

    fun getDateAndTime(time: Long): String {
        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm")
        simpleDateFormat.timeZone = TimeZone.getDefault()
        return simpleDateFormat.format(Date(time))
    }
}
