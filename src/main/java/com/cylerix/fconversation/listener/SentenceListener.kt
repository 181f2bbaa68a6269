/*
 * Carries taps from sentence rows, and scroll requests from the highlight, to the lesson screen.
 */
package com.cylerix.fconversation.listener

import com.cylerix.fconversation.entry.SentenceEntry

interface SentenceListener {
    /** Plays just this sentence. */
    fun playSentence(sentence: SentenceEntry)

    /** Brings the sentence's row into view. */
    fun scrollToSentence(sentence: SentenceEntry)
}
