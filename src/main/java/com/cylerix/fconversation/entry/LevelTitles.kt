/*
 * Maps a level to its display title by ordinal, so the string array must follow the enum's
 * declaration order.
 */
package com.cylerix.fconversation.entry

import android.content.Context
import com.cylerix.fconversation.R

object LevelTitles {
    object Formatter {
        /** The level's title from the level_titles array, which lists the levels in their order. */
        fun getTitle(context: Context, level: LessonLevel): String =
            context.resources.getStringArray(R.array.level_titles)[level.ordinal]
    }
}
