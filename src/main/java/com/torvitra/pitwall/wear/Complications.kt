package com.torvitra.pitwall.wear

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.wear.watchface.complications.data.PlainComplicationText

/** A complication's plain text. */
internal fun text(s: String) = PlainComplicationText.Builder(s).build()

/** The complications' tap action: opens the watch app. */
internal fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
    context,
    0,
    Intent(context, MainActivity::class.java),
    PendingIntent.FLAG_IMMUTABLE,
)
