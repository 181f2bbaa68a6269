/*
 * Parses the bundled lessons asset, both for the lesson store's import and to list one lesson's
 * sentences.
 */
package com.cylerix.fconversation.data

import android.content.Context
import com.cylerix.fconversation.entry.LessonEntry
import com.cylerix.fconversation.entry.SentenceEntry
import org.json.JSONArray

/**
 * Reads the shipped lesson data, assets/lessons.json: an array of lessons, each with id, level,
 * title, mean, url, premium and its sentences as [text, meaning, start, end] in tenths of a second.
 */
object SentenceStore {
    /**
     * Reads and parses the whole file on every call.
     */
    fun lessons(context: Context) = JSONArray(context.assets.open("lessons.json").bufferedReader().use { it.readText() })

    /** The lesson's sentences in the order they play. */
    fun load(context: Context, lesson: LessonEntry): ArrayList<SentenceEntry> {
        val sentences = ArrayList<SentenceEntry>()
        val all = lessons(context)
        for (i in 0 until all.length()) {
            val item = all.getJSONObject(i)
            // Scans all lessons; every item with the lesson's id adds its rows, in file order.
            if (item.getInt("id") != lesson.id) continue
            val rows = item.getJSONArray("sentences")
            for (j in 0 until rows.length()) {
                val row = rows.getJSONArray(j)
                // A row missing one of its four values makes getString or getInt throw, which ends
                // the load.
                sentences.add(SentenceEntry(row.getString(0), row.getString(1), row.getInt(2), row.getInt(3)))
            }
        }
        return sentences
    }
}
