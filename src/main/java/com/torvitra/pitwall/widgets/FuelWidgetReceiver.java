package com.torvitra.pitwall.widgets;

import androidx.glance.appwidget.GlanceAppWidget;
import androidx.glance.appwidget.GlanceAppWidgetReceiver;

import unnamed.FuelWidget;

public final class FuelWidgetReceiver extends GlanceAppWidgetReceiver {

    /**
     * Created once per receiver, so every getGlanceAppWidget call returns this same instance.
     */
    public final FuelWidget fuelWidget = new FuelWidget();

    @Override
    public final GlanceAppWidget getGlanceAppWidget() {
        return fuelWidget;
    }
}
