/*
 * Defines the Material 3 colour scheme that ParkedTile passes to its tile service; each colour is
 * an ARGB literal converted to Int for LayoutColor.
 */
package com.torvitra.pitwall.wear

import androidx.wear.protolayout.material3.ColorScheme
import androidx.wear.protolayout.types.LayoutColor

internal val Colors = ColorScheme(
    primary = LayoutColor(0xFFD0FA40.toInt()),
    primaryContainer = LayoutColor(0xFF18191D.toInt()),
    onPrimary = LayoutColor(0xFF0B0C08.toInt()),
    onPrimaryContainer = LayoutColor(0xFFFFFFFF.toInt()),
    surfaceContainer = LayoutColor(0xFF18191D.toInt()),
    onSurface = LayoutColor(0xFFFFFFFF.toInt()),
    onSurfaceVariant = LayoutColor(0xFF8E929B.toInt()),
    background = LayoutColor(0xFF000000.toInt()),
)
