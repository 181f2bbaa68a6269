/*
 * Checks the lesson and sentence data the app ships, and that status marks written through
 * updateStatus survive being read by a newly built LessonStore. Lessons come from the store that
 * StoreProvider.get returns, and sentences come from SentenceStore.load for a lesson.
 */
package com.cylerix.fconversation

import com.cylerix.fconversation.data.SentenceStore
import com.cylerix.fconversation.database.LessonStore
import com.cylerix.fconversation.database.StoreProvider
import com.cylerix.fconversation.entry.LessonLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = Host.reset()

    @Test
    fun levelListsItsShippedLessonsInOrder() {
        // Intermediate lists ids 4 and 5 in that order, with mean carrying the Spanish title and
        // lesson 5 locked.
        val lessons = StoreProvider.get(app).lessons(LessonLevel.Intermediate)
        assertEquals(listOf(4, 5), lessons.map { it.id })
        assertEquals("Asking the way", lessons[0].title)
        assertEquals("Preguntar el camino", lessons[0].mean)
        assertTrue(lessons[1].isLocked())
    }

    @Test
    fun marksPersistAndFavoriteListsTheMarkedLessons() {
        assertEquals(emptyList<Int>(), StoreProvider.get(app).lessons(LessonLevel.Favorite).map { it.id })
        StoreProvider.get(app).updateStatus(8, 1, 1, true)
        StoreProvider.get(app).updateStatus(2, 1, 1, true)
        // Lesson 3's call, with 2 in third place, is the one the Beginner asserts below expect to
        // end completed but not favorite.
        StoreProvider.get(app).updateStatus(3, 1, 2, true)

        // A fresh LessonStore reads the marks back, so they are held in storage and not only in
        // the object that wrote them.
        val reopened = LessonStore(app)
        val favorites = reopened.lessons(LessonLevel.Favorite)
        // Favorites come back ordered by id, 2 before 8, even though 8 was marked first.
        assertEquals(listOf(2, 8), favorites.map { it.id })
        assertTrue(favorites.all { it.isFavorite })
        val beginner = reopened.lessons(LessonLevel.Beginner)
        assertEquals(listOf(false, true, false), beginner.map { it.isFavorite })
        assertEquals(listOf(false, false, true), beginner.map { it.isCompleted })

        // Unmarking takes the lesson off the Favorite level
        reopened.updateStatus(8, 1, 1, false)
        // Yet another fresh store sees only lesson 2 left.
        assertEquals(listOf(2), LessonStore(app).lessons(LessonLevel.Favorite).map { it.id })
    }

    @Test
    fun sentencesLoadInOrderWithTheirTimes() {
        val lesson = StoreProvider.get(app).lessons(LessonLevel.Beginner)[0]
        val sentences = SentenceStore.load(app, lesson)
        assertEquals(listOf("Hello, my name is Anna.", "Hi Anna, I am Tom.", "Nice to meet you.", "Thanks!"), sentences.map { it.text })
        assertEquals("Hola, me llamo Anna.", sentences[0].mean)
        // Start and end pair up per sentence: the first runs from 0 to 35 and the next begins at
        // 37, so gaps lie between sentences.
        assertEquals(listOf(0, 37, 74, 107), sentences.map { it.start })
        assertEquals(listOf(35, 72, 105, 126), sentences.map { it.end })
    }
}
