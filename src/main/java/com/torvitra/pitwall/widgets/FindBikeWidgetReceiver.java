package com.torvitra.pitwall.widgets;

import androidx.glance.appwidget.GlanceAppWidget;
import androidx.glance.appwidget.GlanceAppWidgetReceiver;

import unnamed.FindBikeWidget;

public final class FindBikeWidgetReceiver extends GlanceAppWidgetReceiver {

    /**
     * Created once per receiver, so every getGlanceAppWidget call returns this same instance.
     */
    public final FindBikeWidget findBikeWidget = new FindBikeWidget();

    @Override
    public final GlanceAppWidget getGlanceAppWidget() {
        return findBikeWidget;
    }
}
