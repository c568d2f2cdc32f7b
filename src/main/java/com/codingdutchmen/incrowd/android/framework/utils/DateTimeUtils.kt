/*
 * Formats a Date with Android's DateFormat, which follows the device locale and, for times, the
 * 12- or 24-hour setting; the enum's single option picks the long date format.
 */
package com.codingdutchmen.incrowd.android.framework.utils

import android.content.Context
import android.text.format.DateFormat

import java.util.Date

/**
 * Formats dates and times in the user's locale and settings.
 */
object DateTimeUtils {
    enum class DateFormatOption {
        FORMAT_OPTION_LONG
    }

    fun stringFromDate(context: Context, date: Date, option: DateFormatOption): String = when (option) {
        DateFormatOption.FORMAT_OPTION_LONG -> DateFormat.getLongDateFormat(context).format(date)
    }

    fun timeStringFromDate(context: Context, date: Date): String = DateFormat.getTimeFormat(context).format(date)
}
