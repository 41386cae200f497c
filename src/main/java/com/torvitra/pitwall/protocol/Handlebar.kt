/*
 * Integer codes naming handlebar-button kinds; zero means no button.
 */
package com.torvitra.pitwall.protocol

/** Handlebar-button kinds. */
object Handlebar {
    const val NONE = 0
    const val ANSWER = 1
    const val REJECT = 2
    const val REJECT_WITH_SMS = 3
    const val VOICE_ASSIST = 4
}
