/*
 * Stand-in for androidx.wear.protolayout, which no registry here serves: only the members that
 * ParkedTile calls. A layout is a plain tree of elements that the tile host's part reads.
 */
package androidx.wear.protolayout

import android.content.ComponentName

object ActionBuilders {
    interface Action

    class AndroidExtra(val value: Any)

    /** Opens [component] with [extras] when the element that carries it is tapped. */
    class LaunchAction(val component: ComponentName, val extras: Map<String, AndroidExtra>) : Action

    fun launchAction(component: ComponentName, extras: Map<String, AndroidExtra> = emptyMap()): Action =
        LaunchAction(component, extras)

    fun booleanExtra(value: Boolean) = AndroidExtra(value)
}

object DimensionBuilders {
    class ContainerDimension(val expand: Boolean)

    fun expand() = ContainerDimension(true)
}

object ModifiersBuilders {
    class Clickable(val onClick: ActionBuilders.Action)
}

object LayoutElementBuilders {
    /** One node of a layout: its kind, its text, its colour, its tap action and its children. */
    class LayoutElement(
        val kind: String,
        val text: String? = null,
        val color: Int? = null,
        val clickable: ModifiersBuilders.Clickable? = null,
        val children: List<LayoutElement> = emptyList(),
    )
}
