/*
 * Turns on uniform auto-sizing for the app's text view with the library's default size limits, so
 * the platform scales the text size down until it fits.
 */
package com.cylerix.fconversation.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.TextViewCompat

/** A text view whose text shrinks to fit its bounds. */
class AutoResizeWithFontTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextViewCustomFont(context, attrs) {

    init {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
    }
}
