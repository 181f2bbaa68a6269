/*
 * Enumerates the levels; LevelActivity lists them in declaration order.
 */
package com.cylerix.fconversation.entry

import java.io.Serializable

/**
 * The levels a lesson belongs to. [value] is the level stored with each lesson. Favorite holds no
 * lessons of its own: it lists the lessons marked favourite.
 */
enum class LessonLevel(val value: Int) : Serializable {
    /**
     * 0 is never queried as a level; LessonStore filters by marks for Favorite instead.
     */
    Favorite(0),
    Beginner(1),
    Intermediate(2),
    Advanced(3),
    Phrase(4),
    Story(5),
    News(6)
}
