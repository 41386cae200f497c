/*
 * Starts or stops BikeService as the associated companion device comes into and goes out of range.
 * When the device appears, the service is started in the foreground, but only if the auto-connect
 * setting is on. When it disappears, the service is stopped unless the shared link status is
 * STREAMING. The static BikeService.bikeGone flag records which of the two events happened last.
 */
package com.torvitra.pitwall.ble;

import android.companion.AssociationInfo;
import android.companion.CompanionDeviceService;
import android.content.Intent;
import android.util.Log;

import unnamed.AppSettings;
import unnamed.LinkState;
import unnamed.LinkStatus;
import unnamed.LogBook;

public final class BikePresenceService extends CompanionDeviceService {
    @Override
    public void onDeviceAppeared(AssociationInfo associationInfo) {
        Log.i("BikePresence", "bike appeared");
        LogBook.INSTANCE.add('I', "BikePresence", "bike appeared");
        if (!new AppSettings(this).autoConnect()) {
            Log.i("BikePresence", "auto-connect is off, not linking");
            LogBook.INSTANCE.add('I', "BikePresence", "auto-connect is off, not linking");
            return;
        }
        // The flag is cleared before the service is started, and only on the auto-connect path.
        BikeService.bikeGone = false;
        startForegroundService(new Intent(this, BikeService.class));
    }

    @Override
    public void onDeviceDisappeared(AssociationInfo associationInfo) {
        // The flag is set before the streaming check, so it records the disappearance whether or
        // not the service is then stopped.
        BikeService.bikeGone = true;
        if (LinkState.status.getValue() == LinkStatus.STREAMING) {
            Log.i("BikePresence", "bike disappeared but link is streaming, keeping it");
            LogBook.INSTANCE.add('I', "BikePresence", "bike disappeared but link is streaming, keeping it");
            return;
        }
        Log.i("BikePresence", "bike disappeared, stopping");
        LogBook.INSTANCE.add('I', "BikePresence", "bike disappeared, stopping");
        stopService(new Intent(this, BikeService.class));
    }
}
