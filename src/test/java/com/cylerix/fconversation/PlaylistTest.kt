/*
 * Checks how PlaybackModes moves through a level's lessons, with the shuffle and repeat modes
 * stored against the app context and flipped by the companion toggles. Each test builds a fresh
 * playlist over the Beginner level, whose lessons the assertions show as ids 1, 2 and 3. It then
 * drives the playlist through select, next, previous, shuffle and onEnded and reads currentLesson
 * after each step.
 */
package com.cylerix.fconversation

import com.cylerix.fconversation.entry.LessonLevel
import com.cylerix.fconversation.playlist.PlaybackModes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The playlist's rules, under the stored shuffle and repeat modes. */
@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = Host.reset()

    /**
     * Reads the play order by taking forced steps until no lesson is current, so it leaves the
     * playlist past its end; forcing also keeps repeat from holding it on one lesson.
     */
    private fun playOrder(playlist: PlaybackModes): List<Int> {
        val ids = mutableListOf<Int>()
        while (playlist.currentLesson != null) {
            ids.add(playlist.currentLesson!!.id)
            playlist.next(true)
        }
        return ids
    }

    @Test
    fun stepsThroughTheListAndRewindsAtItsEnd() {
        val playlist = PlaybackModes(app, LessonLevel.Beginner)
        // Previous on the first lesson keeps lesson 1 current rather than wrapping to the last.
        playlist.previous()
        assertEquals(1, playlist.currentLesson!!.id)
        playlist.next()
        playlist.next()
        playlist.previous()
        assertEquals(2, playlist.currentLesson!!.id)
        playlist.select(playlist.lessons[2])
        // From the last lesson, next leaves no current lesson instead of wrapping, and onEnded
        // then rewinds to lesson 1.
        playlist.next()
        assertNull(playlist.currentLesson)
        playlist.onEnded()
        assertEquals(1, playlist.currentLesson!!.id)
    }

    @Test
    fun repeatReplaysAtALessonsEndButAUsersNextMovesOn() {
        PlaybackModes.toggleRepeat(app)
        assertTrue(PlaybackModes.isRepeatOn(app))
        val playlist = PlaybackModes(app, LessonLevel.Beginner)
        // Under repeat a plain next keeps lesson 1 current, while the forced next below moves on
        // to lesson 2.
        playlist.next()
        assertEquals(1, playlist.currentLesson!!.id)
        playlist.next(pForceNext = true)
        assertEquals(2, playlist.currentLesson!!.id)
    }

    @Test
    fun shuffleFollowsTheStoredModeAndKeepsTheCurrentLesson() {
        val playlist = PlaybackModes(app, LessonLevel.Beginner)
        // The mode is toggled after the playlist is built, so shuffle() has to read the stored
        // mode when it is called, not when the playlist is constructed.
        PlaybackModes.toggleShuffle(app)
        // Turned on mid-pass, the current lesson stays current and every other one follows it
        repeat(10) {
            playlist.select(playlist.lessons[1])
            playlist.shuffle()
            val order = playOrder(playlist)
            assertEquals(2, order[0])
            assertEquals(listOf(1, 2, 3), order.sorted())
        }
        // With shuffle still on, onEnded past the end starts a new pass that again covers all
        // three lessons in some order.
        playlist.onEnded()
        assertEquals(listOf(1, 2, 3), playOrder(playlist).sorted())

        // With shuffle off again, shuffle() leaves lesson 2 current, and the pass after onEnded
        // plays in stored order 1, 2, 3.
        PlaybackModes.toggleShuffle(app)
        playlist.onEnded()
        playlist.select(playlist.lessons[1])
        playlist.shuffle()
        assertEquals(2, playlist.currentLesson!!.id)
        playlist.onEnded()
        assertEquals(listOf(1, 2, 3), playOrder(playlist))
    }
}
