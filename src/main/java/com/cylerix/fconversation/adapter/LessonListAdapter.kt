/*
 * Binds lesson rows and keeps two pieces of playback state for them: which lesson is highlighted
 * as playing, and which lesson shows a progress bar and with what value. Callers find a lesson's
 * row by equality, mark it playing and push progress as the audio plays; every change redraws the
 * whole list. Ads are inserted into and removed from the shared rows list in place.
 */
package com.cylerix.fconversation.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cylerix.fconversation.R
import com.cylerix.fconversation.entry.LessonEntry
import com.cylerix.fconversation.entry.NativeAdItem

/**
 * The lessons of a level, with a native ad after every ten lessons unless [showAds] is off. A
 * locked lesson shows its lock to users who see ads. The playing lesson is highlighted and the
 * lesson in progress shows how far it has played.
 */
class LessonListAdapter(
    private val context: Context,
    rows: ArrayList<Any>,
    private val showAds: Boolean,
    private val listener: OnLessonSelectedListener,
) : AdRowsAdapter(context, rows, R.layout.item_lesson) {
    /**
     * Held as entries rather than positions, so inserted or removed ad rows don't move the
     * highlight.
     */
    private var playingLesson: LessonEntry? = null
    private var progressLesson: LessonEntry? = null
    private var progress = 0

    interface OnLessonSelectedListener {
        /** The row's play control: play the lesson in the playlist. */
        fun onLessonSelected(item: LessonEntry)

        /** The row itself: open the lesson. */
        fun onLessonClicked(lesson: LessonEntry)
    }

    fun addAds(ads: List<NativeAdItem>) {
        // With showAds off, the offered ads are dropped and the list stays without ads.
        if (!showAds) return
        NativeAdItem.insertInto(rows, ads, 10)
        notifyDataSetChanged()
    }

    fun removeAds() {
        rows.removeAll { it is NativeAdItem }
        notifyDataSetChanged()
    }

    /** The row of the lesson; with [markPlaying] it also becomes the playing row. */
    fun findPosition(lesson: LessonEntry, markPlaying: Boolean): Int {
        // indexOf uses LessonEntry's id equality, so a copy that came through an intent finds its
        // row; the result is -1 when the lesson is not listed.
        val position = rows.indexOf(lesson)
        if (markPlaying) setPlayingPosition(position)
        return position
    }

    /** Highlights the row at [position]; -1 highlights none and clears the progress. */
    fun setPlayingPosition(position: Int) {
        playingLesson = rows.getOrNull(position) as? LessonEntry
        // Example: position -1 gives null from getOrNull, which clears both the highlight and the
        // progress bar.
        if (playingLesson == null) progressLesson = null
        notifyDataSetChanged()
    }

    /** Shows [percent] of the lesson played on its row; -1 shows the lesson loading. */
    fun updateProgress(percent: Int, lesson: LessonEntry) {
        progressLesson = lesson
        progress = percent
        notifyDataSetChanged()
    }

    override fun bindRow(view: View, row: Any) {
        val lesson = row as LessonEntry
        view.findViewById<TextView>(R.id.tvLessonTitle).text = lesson.title
        view.findViewById<TextView>(R.id.tvLessonMean).text = lesson.mean
        view.findViewById<View>(R.id.ivLock).visibility = if (lesson.isLocked() && showAds) View.VISIBLE else View.GONE
        val progressBar = view.findViewById<ProgressBar>(R.id.pbLesson)
        progressBar.visibility = if (lesson == progressLesson) View.VISIBLE else View.GONE
        // Every row gets the same value, but the bar shows only on progressLesson's row; a value
        // of -1 turns it indeterminate.
        progressBar.isIndeterminate = progress < 0
        progressBar.progress = progress
        view.setBackgroundColor(if (lesson == playingLesson) ContextCompat.getColor(context, R.color.row_playing) else Color.TRANSPARENT)
        view.setOnClickListener { listener.onLessonClicked(lesson) }
        view.findViewById<View>(R.id.ivLessonPlay).setOnClickListener { listener.onLessonSelected(lesson) }
    }
}
