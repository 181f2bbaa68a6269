/*
 * Provides the answer tiles of the word puzzle and their shared check. A tile shows blanks or its
 * filled text, with a colour taken from status. highlight, fill and isAnswerCorrect change the
 * flags, and each ends by redrawing through refresh. marginParams spaces these tiles and the word
 * tiles alike.
 */
package com.cylerix.fconversation.layout

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.cylerix.fconversation.R
import com.cylerix.fconversation.listener.CharacterSelectListener
import com.cylerix.fconversation.widget.TextViewCustomFont
import com.google.android.flexbox.FlexboxLayout

/**
 * An answer tile for one [word] of the sentence (one character in character mode): blank until a
 * word tile fills it. A tap selects it to be filled next. After a wrong answer, its wrong tiles
 * are emptied and stay editable until filled again.
 */
@SuppressLint("ViewConstructor")
class CharacterTile(context: Context, private val word: String, selectListener: CharacterSelectListener, wordMode: Boolean) :
    TextViewCustomFont(context) {

    /**
     * Null until filled, and null again after a wrong check.
     */
    private var filled: String? = null
    private var selected = false
    private var editable = false

    /**
     * Selection wins over editability when both are set.
     */
    val status: Int
        get() = if (selected) STATUS_SELECTED else if (editable) STATUS_EDITABLE else STATUS_NORMAL

    init {
        textSize = if (wordMode) 18f else 24f
        // 8 dp converted to pixels, so the spacing keeps its size across screen densities.
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setTextColor(ContextCompat.getColor(context, R.color.tile_text))
        setOnClickListener { selectListener.onCharacterSelected(this) }
        layoutParams = marginParams(context)
        refresh()
    }

    fun highlight(on: Boolean) {
        selected = on
        refresh()
    }

    fun fill(text: String) {
        filled = text
        // Filling clears the wrong mark, but selected stays until highlight or the check lowers
        // it.
        editable = false
        refresh()
    }

    fun isFilled() = filled != null

    private fun refresh() {
        // The blanks match the word's length: an unfilled tile for a five-letter word shows five
        // underscores.
        text = filled ?: "_".repeat(word.length)
        val color = when (status) {
            STATUS_SELECTED -> R.color.tile_selected
            STATUS_EDITABLE -> R.color.tile_wrong
            else -> R.color.tile_answer
        }
        setBackgroundColor(ContextCompat.getColor(context, color))
    }

    companion object {
        private const val STATUS_NORMAL = 0
        private const val STATUS_SELECTED = 1
        private const val STATUS_EDITABLE = 2

        fun statusSelected() = STATUS_SELECTED

        fun statusEditable() = STATUS_EDITABLE

        /** Whether every tile holds its word. If not, the wrong tiles are emptied and made editable. */
        fun isAnswerCorrect(tiles: List<CharacterTile>): Boolean {
            var correct = true
            for (tile in tiles) {
                // Every tile is checked, not only the first wrong one, so all wrong tiles are
                // emptied in one pass; every tile also loses its selection.
                if (tile.filled != tile.word) {
                    tile.filled = null
                    tile.editable = true
                    correct = false
                }
                tile.selected = false
                tile.refresh()
            }
            return correct
        }
    }
}

/** Tiles sit in a FlexboxLayout, a little apart. */
internal fun marginParams(context: Context): FlexboxLayout.LayoutParams {
    // 4 dp on each side, so neighbouring tiles sit 8 dp apart.
    val margin = (4 * context.resources.displayMetrics.density).toInt()
    return FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { setMargins(margin, margin, margin, margin) }
}
