package com.torvitra.pitwall.widgets;

import unnamed.FuelWidget;
import unnamed.Widget;
import unnamed.WidgetReceiver;

public final class FuelWidgetReceiver extends WidgetReceiver {

    /**
     * Created once per receiver, so every getWidget call returns this same instance.
     */
    public final FuelWidget fuelWidgetHandler = new FuelWidget((byte) 1);

    @Override
    public final Widget getWidget() {
        return fuelWidgetHandler;
    }
}
