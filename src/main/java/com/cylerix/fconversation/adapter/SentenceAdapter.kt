/*
 * Backs the sentence lists of a lesson screen. The sentences are copied into the mixed rows list,
 * ads are spliced in when the screen supplies them, and the screen drives highlight with the
 * playback time. Each bind reads the three filter preferences, so a notify after a filter change
 * shows or hides the texts.
 */
package com.cylerix.fconversation.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cylerix.fconversation.R
import com.cylerix.fconversation.activity.LessonDetailActivity
import com.cylerix.fconversation.entry.NativeAdItem
import com.cylerix.fconversation.entry.SentenceEntry
import com.cylerix.fconversation.listener.SentenceListener
import com.cylerix.fconversation.util.prefs.ViewPrefs

/**
 * The sentences of a lesson in [rowLayout] rows, with a native ad after every six sentences. A row
 * shows what the filters ask for: the text (one), the meaning (two), the start time (three). A tap
 * plays the sentence; the sentence playing is highlighted and brought into view.
 */
abstract class SentenceAdapter(
    private val context: Context,
    private val sentences: ArrayList<SentenceEntry>,
    private val listener: SentenceListener,
    rowLayout: Int,
) : AdRowsAdapter(context, ArrayList<Any>(sentences), rowLayout),
    LessonDetailActivity.LessonDetailAdsHandler,
    LessonDetailActivity.SentenceHighlightHandler {

    private var playing: SentenceEntry? = null

    override fun loadNativeAds(nativeAds: ArrayList<NativeAdItem>) {
        NativeAdItem.insertInto(rows, nativeAds, 6)
        notifyDataSetChanged()
    }

    /**
     * The position is in rows, with ad rows included, as the RecyclerView needs.
     */
    override fun findSentencePosition(sentence: SentenceEntry, animate: Boolean) = rows.indexOf(sentence)

    /** Highlights the sentence playing at [index] tenths of a second, none if no sentence is. */
    override fun highlight(index: Int) {
        // Example: with sentences spanning 0–25 and 25–60, index 25 picks the second, since end is
        // exclusive; an index in a gap between sentences gives null.
        val sentence = sentences.firstOrNull { index >= it.start && index < it.end }
        // For the same sentence there is no redraw and no repeated scroll on every time tick.
        if (sentence === playing) return
        playing = sentence
        notifyDataSetChanged()
        if (sentence != null) listener.scrollToSentence(sentence)
    }

    /** Lets a kind of row place its sentence; [index] counts sentences only. */
    protected open fun placeRow(view: View, index: Int) {}

    override fun bindRow(view: View, row: Any) {
        val sentence = row as SentenceEntry
        show(view.findViewById(R.id.tvText), sentence.text, ViewPrefs.isFilterOne(context))
        show(view.findViewById(R.id.tvSentenceMean), sentence.mean, ViewPrefs.isFilterTwo(context))
        // start is in tenths of a second: 754 gives 754 / 600 = 1 minute and 75 % 60 = 15 seconds,
        // shown as 1:15.
        show(view.findViewById(R.id.tvTime), "%d:%02d".format(sentence.start / 600, sentence.start / 10 % 60), ViewPrefs.isFilterThree(context))
        // A row that is not playing keeps its layout's own background
        if (view.tag == null) view.tag = view.background ?: ColorDrawable(Color.TRANSPARENT)
        // The tag holds that background, so a recycled row that stops playing gets it back.
        view.background = if (sentence === playing) ColorDrawable(ContextCompat.getColor(context, R.color.row_playing)) else view.tag as Drawable
        view.setOnClickListener { listener.playSentence(sentence) }
        placeRow(view, sentences.indexOf(sentence))
    }

    private fun show(view: TextView, text: String, shown: Boolean) {
        view.text = text
        // A filter that is on still hides an empty text.
        view.visibility = if (shown && text.isNotEmpty()) View.VISIBLE else View.GONE
    }
}
