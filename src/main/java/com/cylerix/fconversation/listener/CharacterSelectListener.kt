/*
 * Carries taps from the answer tiles, so the screen can mark the next tile to fill.
 */
package com.cylerix.fconversation.listener

import com.cylerix.fconversation.layout.CharacterTile

interface CharacterSelectListener {
    /** An answer tile was tapped, to be filled next. */
    fun onCharacterSelected(character: CharacterTile)
}
