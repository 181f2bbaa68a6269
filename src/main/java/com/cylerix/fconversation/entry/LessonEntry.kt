/*
 * Carries one lesson's fields from the store through intents and lists, with identity by id.
 */
package com.cylerix.fconversation.entry

import android.content.Context
import java.io.File
import java.io.Serializable

/**
 * A lesson as the store gives it. Lessons travel in intents as copies, so two entries are equal
 * when their ids are.
 */
class LessonEntry(
    val id: Int,
    val title: String,
    val mean: String,
    val level: Int,
    val audioUrl: String,
    val isPremium: Boolean,
    var isFavorite: Boolean = false,
    var isCompleted: Boolean = false,
) : Serializable {

    /** A premium lesson opens only for an ad-free user or after a rewarded ad. */
    fun isLocked() = isPremium

    /** Where the lesson's audio is kept once downloaded, under the app's files folder. */
    fun getLocalPath(context: Context): String = File(context.filesDir, "audio/$id.mp3").path

    /**
     * The favourite and completed marks play no part, so a stale copy still matches its row.
     */
    override fun equals(other: Any?) = other is LessonEntry && other.id == id

    /**
     * Matches equals: equal ids give equal hashes.
     */
    override fun hashCode() = id
}
