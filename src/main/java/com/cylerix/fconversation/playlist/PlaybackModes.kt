/*
 * Holds the playlist's lesson queue: the level's lessons loaded once, an order of their indexes,
 * and a position in that order. next, previous and select move the position, while shuffle and
 * onEnded rebuild the order. The mode switches are shared preferences read at each call, so
 * toggling one takes effect at the next step.
 */
package com.cylerix.fconversation.playlist

import android.content.Context
import com.cylerix.fconversation.database.StoreProvider
import com.cylerix.fconversation.entry.LessonEntry
import com.cylerix.fconversation.entry.LessonLevel

/**
 * The playlist of a level: its lessons in list order, played in list order or shuffled, as the
 * stored shuffle mode says. With repeat on, a lesson that ends plays again.
 */
class PlaybackModes(private val context: Context, level: LessonLevel) {
    /**
     * Read once, when the playlist is made; later marks don't change it.
     */
    val lessons: ArrayList<LessonEntry> = StoreProvider.get(context).lessons(level)

    // Indexes into lessons, in the order they play
    private var order: List<Int> = lessons.indices.toList()
    /**
     * An index into order, not into lessons.
     */
    private var position = 0

    /** The lesson to play, or null once the playlist has run past its end. */
    val currentLesson: LessonEntry?
        get() = order.getOrNull(position)?.let { lessons[it] }

    init {
        if (isShuffleOn(context)) order = order.shuffled()
    }

    /** A lesson's end (pForceNext false) replays it with repeat on; a user's next always moves on. */
    fun next(pForceNext: Boolean = false) {
        // Past the last lesson, currentLesson turns null.
        if (pForceNext || !isRepeatOn(context)) position++
    }

    fun previous() {
        if (position > 0) position--
    }

    fun select(lesson: LessonEntry) {
        // Example: a lesson not in the list gives indexOf -1; order.indexOf(-1) is then -1, which
        // is coerced to the first position.
        position = order.indexOf(lessons.indexOf(lesson)).coerceAtLeast(0)
    }

    /**
     * Follows the stored shuffle mode, keeping the current lesson current. Shuffled, every other
     * lesson follows it in a new order.
     */
    fun shuffle() {
        val current = order.getOrNull(position)
        // Example: order [2, 0, 1] at position 1 has current 0. Shuffled, it becomes 0 followed by
        // 1 and 2 in a new order; unshuffled, it becomes [0, 1, 2]. Either way the position ends
        // at 0.
        order = if (!isShuffleOn(context)) lessons.indices.toList()
        else listOfNotNull(current) + lessons.indices.filter { it != current }.shuffled()
        if (current != null) position = order.indexOf(current)
    }

    /** Rewinds to the first lesson, with a new order when shuffle is on. */
    fun onEnded() {
        position = 0
        if (isShuffleOn(context)) order = order.shuffled()
    }

    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("playback_modes", Context.MODE_PRIVATE)

        /**
         * Flips the stored value with apply, which updates memory at once and saves to disk in the
         * background.
         */
        private fun toggle(context: Context, key: String) =
            prefs(context).edit().putBoolean(key, !prefs(context).getBoolean(key, false)).apply()

        fun toggleShuffle(context: Context) = toggle(context, "shuffle")

        fun isShuffleOn(context: Context) = prefs(context).getBoolean("shuffle", false)

        fun toggleRepeat(context: Context) = toggle(context, "repeat")

        fun isRepeatOn(context: Context) = prefs(context).getBoolean("repeat", false)
    }
}
