/* Stand-in for androidx.wear.protolayout.modifiers (not served here): see ../Builders.kt. */
package androidx.wear.protolayout.modifiers

import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.ModifiersBuilders

fun clickable(action: ActionBuilders.Action) = ModifiersBuilders.Clickable(action)
