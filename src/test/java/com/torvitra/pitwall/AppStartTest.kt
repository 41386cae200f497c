package com.torvitra.pitwall

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts each app's MainActivity under Robolectric and saves its screen under target/screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class AppStartTest {
    @Test
    fun watchStartsOnTheParkedScreen() {
        val activity = Robolectric.buildActivity(com.torvitra.pitwall.wear.MainActivity::class.java).setup().get()
        val shown = texts(activity)
        assertTrue(shown.toString(), "KM RANGE" in shown && "Find bike" in shown)
        savePng(activity, "watch")
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun phoneStartsOnTheLinkStatus() {
        val activity = Robolectric.buildActivity(com.torvitra.pitwall.ui.MainActivity::class.java).setup().get()
        val status = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.widget.TextView
        assertTrue(status.text.toString(), status.text == unnamed.LinkStatus.NOT_PAIRED.words)
        savePng(activity, "phone")
    }
}
