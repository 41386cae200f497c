package com.torvitra.pitwall.wear

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.torvitra.pitwall.protocol.WearLink

/**
 * Entry point for phone messages and Data Layer events.
 */
class PhoneListener : WearableListenerService() {
    /**
     * WearState.onMessage routes by path and ignores paths it does not know.
     */
    override fun onMessageReceived(event: MessageEvent) =
        WearState.onMessage(this, event.path, event.data)

    override fun onDataChanged(events: DataEventBuffer) {
        for (event in events) {
            // Deletions and items on other paths are skipped.
            if (event.type != DataEvent.TYPE_CHANGED || event.dataItem.uri.path != WearLink.PATH_PARKED) continue
            event.dataItem.data?.let { WearState.onParked(this, it) }
        }
        // The buffer is released after every event has been read. Its items must not be used after
        // release.
        events.release()
    }
}
