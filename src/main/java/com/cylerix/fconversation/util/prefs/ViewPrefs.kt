/*
 * Stores four on/off display settings of the lesson screen in a private shared-preferences file,
 * each read with its own default and written through one helper. Every call looks the file up
 * again from the given context, so no state is held here and a value written on one screen is read
 * by the next one opened.
 */
package com.cylerix.fconversation.util.prefs

import android.content.Context

/**
 * How the lesson screen shows its sentences: filter one shows the text, filter two the meaning,
 * filter three the time each sentence starts; lower mode plays the audio at 0.7 speed.
 */
object ViewPrefs {
    private fun prefs(context: Context) = context.getSharedPreferences("view_prefs", Context.MODE_PRIVATE)

    /**
     * apply() writes to disk in the background, but a read made right after it already sees the
     * new value in memory.
     */
    private fun set(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()

    /**
     * Filters one and two default to on, and filter three and lower mode to off, until a value has
     * been stored.
     */
    fun isFilterOne(context: Context) = prefs(context).getBoolean("filter_one", true)

    fun setFilterOne(context: Context, value: Boolean) = set(context, "filter_one", value)

    fun isFilterTwo(context: Context) = prefs(context).getBoolean("filter_two", true)

    fun setFilterTwo(context: Context, value: Boolean) = set(context, "filter_two", value)

    fun isFilterThree(context: Context) = prefs(context).getBoolean("filter_three", false)

    fun setFilterThree(context: Context, value: Boolean) = set(context, "filter_three", value)

    fun isLowerMode(context: Context) = prefs(context).getBoolean("lower_mode", false)

    fun setLowerMode(context: Context, value: Boolean) = set(context, "lower_mode", value)
}
