package com.torvitra.pitwall.widgets;

import androidx.glance.appwidget.GlanceAppWidget;
import androidx.glance.appwidget.GlanceAppWidgetReceiver;

import unnamed.BikeWidget;

public final class BikeWidgetReceiver extends GlanceAppWidgetReceiver {

    /**
     * Created once per receiver, so every getGlanceAppWidget call returns this same instance.
     */
    public final BikeWidget bikeWidget = new BikeWidget();

    @Override
    public final GlanceAppWidget getGlanceAppWidget() {
        return bikeWidget;
    }
}
