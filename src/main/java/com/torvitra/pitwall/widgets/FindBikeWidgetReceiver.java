package com.torvitra.pitwall.widgets;

import unnamed.FindBikeWidget;
import unnamed.Widget;
import unnamed.WidgetReceiver;

public final class FindBikeWidgetReceiver extends WidgetReceiver {

    /**
     * Created once per receiver, so every getWidget call returns this same instance.
     */
    public final FindBikeWidget findBikeWidgetHandler = new FindBikeWidget((byte) 1);

    @Override
    public final Widget getWidget() {
        return findBikeWidgetHandler;
    }
}
