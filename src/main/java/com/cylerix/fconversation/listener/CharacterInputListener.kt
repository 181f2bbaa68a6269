/*
 * Carries taps from the word tiles to the puzzle screen.
 */
package com.cylerix.fconversation.listener

interface CharacterInputListener {
    /** A word (or character) tile was tapped. */
    fun onCharacterTyped(character: String)
}
