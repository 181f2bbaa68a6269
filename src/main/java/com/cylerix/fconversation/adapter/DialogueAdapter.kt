/*
 * Lays out dialogue sentences with the base sentence adapter and only changes each row's side.
 */
package com.cylerix.fconversation.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.cylerix.fconversation.R
import com.cylerix.fconversation.entry.SentenceEntry
import com.cylerix.fconversation.listener.SentenceListener

/** A dialogue: its two speakers take turns, one on each side. */
class DialogueAdapter(context: Context, sentences: ArrayList<SentenceEntry>, listener: SentenceListener) :
    SentenceAdapter(context, sentences, listener, R.layout.item_dialogue) {

    /**
     * Sentence 0 sits at the start, 1 at the end and 2 at the start again, whatever ad rows lie
     * between them.
     */
    override fun placeRow(view: View, index: Int) {
        (view as LinearLayout).gravity = if (index % 2 == 0) Gravity.START else Gravity.END
    }
}
