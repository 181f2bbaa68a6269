package com.cylerix.fconversation.adapter

import android.content.Context
import com.cylerix.fconversation.R
import com.cylerix.fconversation.entry.SentenceEntry
import com.cylerix.fconversation.listener.SentenceListener

/** Phrases, each on a card of its own. */
class PhraseAdapter(context: Context, sentences: ArrayList<SentenceEntry>, listener: SentenceListener) :
    SentenceAdapter(context, sentences, listener, R.layout.item_phrase)
