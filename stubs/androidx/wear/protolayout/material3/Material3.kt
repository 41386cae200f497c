/*
 * Stand-in for androidx.wear.protolayout.material3 (not served here): the members that ParkedTile
 * calls, each building its node of the layout tree in the scope's colours.
 */
package androidx.wear.protolayout.material3

import android.content.Context
import androidx.wear.protolayout.DimensionBuilders.ContainerDimension
import androidx.wear.protolayout.LayoutElementBuilders.LayoutElement
import androidx.wear.protolayout.ModifiersBuilders.Clickable
import androidx.wear.protolayout.types.LayoutColor
import androidx.wear.protolayout.types.LayoutString

class ColorScheme(
    val primary: LayoutColor,
    val primaryContainer: LayoutColor,
    val onPrimary: LayoutColor,
    val onPrimaryContainer: LayoutColor,
    val surfaceContainer: LayoutColor,
    val onSurface: LayoutColor,
    val onSurfaceVariant: LayoutColor,
    val background: LayoutColor,
)

class CardColors(val background: LayoutColor, val content: LayoutColor)

object CardDefaults {
    fun MaterialScope.filledTonalCardColors() =
        CardColors(colorScheme.surfaceContainer, colorScheme.onSurface)
}

class MaterialScope(val context: Context, val colorScheme: ColorScheme)

/**
 * This stub ignores typography, while the library's text uses it to pick the type style.
 */
fun MaterialScope.text(text: LayoutString, typography: Int = 0): LayoutElement =
    LayoutElement("text", text.value, colorScheme.onSurface.argb)

/**
 * This stub ignores width and height, while the library's card is sized by them.
 */
fun MaterialScope.textDataCard(
    onClick: Clickable,
    title: MaterialScope.() -> LayoutElement,
    content: MaterialScope.() -> LayoutElement,
    secondaryText: MaterialScope.() -> LayoutElement,
    width: ContainerDimension,
    height: ContainerDimension,
    colors: CardColors,
): LayoutElement =
    LayoutElement("card", null, colors.background.argb, onClick, listOf(title(), content(), secondaryText()))

fun MaterialScope.textEdgeButton(onClick: Clickable, labelContent: MaterialScope.() -> LayoutElement) =
    LayoutElement("edgeButton", null, colorScheme.primary.argb, onClick, listOf(labelContent()))

fun MaterialScope.primaryLayout(
    mainSlot: MaterialScope.() -> LayoutElement,
    titleSlot: (MaterialScope.() -> LayoutElement)? = null,
    bottomSlot: (MaterialScope.() -> LayoutElement)? = null,
): LayoutElement = LayoutElement(
    "primaryLayout",
    color = colorScheme.background.argb,
    children = listOfNotNull(titleSlot?.invoke(this), mainSlot(), bottomSlot?.invoke(this)),
)
