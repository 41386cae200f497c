package com.torvitra.pitwall.cluster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.AppSettings;
import unnamed.CallRelay;
import unnamed.CallStateTask;
import unnamed.Coroutines;
import unnamed.Values;

/**
 * Relays phone call state to the cluster when any of the three call-related cluster settings is
 * on.
 */
public final class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Values.areEqual(intent.getAction(), "android.intent.action.PHONE_STATE")) return;
        SharedPreferences prefs = new AppSettings(context).prefs;
        if (!prefs.getBoolean("calls_on_cluster", false) && !prefs.getBoolean("cluster_handlebar", false)
                && !prefs.getBoolean("cluster_missed", false)) return;
        // The work runs on CallRelay's scope; a missing state or number extra is passed on as
        // null.
        Coroutines.launch(CallRelay.scope, null, new CallStateTask(context, intent.getStringExtra("state"), intent.getStringExtra("incoming_number"), null, (byte) 0), 3);
    }
}
