/*
 * Builds the pickable word tiles of the puzzle, styled like the answer tiles but wider and in the
 * word colour.
 */
package com.cylerix.fconversation.layout

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.content.ContextCompat
import com.cylerix.fconversation.R
import com.cylerix.fconversation.listener.CharacterInputListener
import com.cylerix.fconversation.widget.TextViewCustomFont

/** A word to pick: a tap types it into the selected answer tile. */
@SuppressLint("ViewConstructor")
class WordTile(context: Context, word: String, inputListener: CharacterInputListener) : TextViewCustomFont(context) {
    init {
        text = word
        textSize = 18f
        val padding = (8 * resources.displayMetrics.density).toInt()
        // Double horizontal padding makes a word tile wider than it is tall.
        setPadding(padding * 2, padding, padding * 2, padding)
        setTextColor(ContextCompat.getColor(context, R.color.tile_text))
        setBackgroundColor(ContextCompat.getColor(context, R.color.tile_word))
        // Reports the word itself, not the tile, so the listener decides which answer tile it
        // fills.
        setOnClickListener { inputListener.onCharacterTyped(word) }
        layoutParams = marginParams(context)
    }
}
