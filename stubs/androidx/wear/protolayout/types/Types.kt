/* Stand-in for androidx.wear.protolayout.types (not served here): see ../Builders.kt. */
package androidx.wear.protolayout.types

class LayoutString(val value: String)

val String.layoutString: LayoutString get() = LayoutString(this)

class LayoutColor(val argb: Int)
