/*
 * Holds two composable lambdas as fixed values of a shared object. One draws an 18 dp place icon
 * in a BoxScope slot, and the other shows a fixed "Find bike" label in a RowScope slot. Neither
 * takes any input.
 */
package com.torvitra.pitwall.wear

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.Text

object `ComposableSingletons$MainActivityKt` {
    // Icon content of the "Find bike" button.
    internal val `lambda$301548159`: @Composable BoxScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_place),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    // Label content of the "Find bike" button.
    internal val `lambda$1927000533`: @Composable RowScope.() -> Unit = {
        Text(text = "Find bike")
    }
}
