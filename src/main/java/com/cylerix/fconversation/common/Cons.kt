/*
 * Holds app-wide constant values, here one string prefix.
 */
package com.cylerix.fconversation.common

object Cons {
    /** Prefix of the action strings that MediaPlayerService sends and receives. */
    fun actionPrefix() = "com.cylerix.fconversation.action"
}
