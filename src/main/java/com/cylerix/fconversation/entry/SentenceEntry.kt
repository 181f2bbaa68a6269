package com.cylerix.fconversation.entry

import java.io.Serializable

/** A sentence of a lesson: its text, its meaning, and where it plays, in tenths of a second. */
class SentenceEntry(val text: String, val mean: String, val start: Int, val end: Int) : Serializable
