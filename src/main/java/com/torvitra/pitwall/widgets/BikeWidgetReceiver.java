package com.torvitra.pitwall.widgets;

import unnamed.BikeWidget;
import unnamed.Widget;
import unnamed.WidgetReceiver;

public final class BikeWidgetReceiver extends WidgetReceiver {

    /**
     * Created once per receiver, so every getWidget call returns this same instance.
     */
    public final BikeWidget bikeWidgetHandler = new BikeWidget((byte) 1);

    @Override
    public final Widget getWidget() {
        return bikeWidgetHandler;
    }
}
