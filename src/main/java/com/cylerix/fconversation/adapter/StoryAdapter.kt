package com.cylerix.fconversation.adapter

import android.content.Context
import com.cylerix.fconversation.R
import com.cylerix.fconversation.entry.SentenceEntry
import com.cylerix.fconversation.listener.SentenceListener

/** A story or news text, its sentences running on like a page. */
class StoryAdapter(context: Context, sentences: ArrayList<SentenceEntry>, listener: SentenceListener) :
    SentenceAdapter(context, sentences, listener, R.layout.item_story)
