/*
 * Watches phone state broadcasts and, when any of three cluster call settings is on, launches a
 * CallStateTask with the new call state and incoming number.
 */
package com.torvitra.pitwall.cluster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import unnamed.AppSettings;
import unnamed.CallRelay;
import unnamed.CallStateTask;

public final class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), TelephonyManager.ACTION_PHONE_STATE_CHANGED)) return;
        SharedPreferences prefs = new AppSettings(context).prefs;
        // When all three settings are off the broadcast is ignored and no coroutine is started.
        if (!prefs.getBoolean("calls_on_cluster", false) && !prefs.getBoolean("cluster_handlebar", false)
                && !prefs.getBoolean("cluster_missed", false)) return;
        // The work runs in CallRelay.scope, so onReceive returns right after the launch.
        BuildersKt.launch(CallRelay.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CallStateTask(context, intent.getStringExtra(TelephonyManager.EXTRA_STATE), intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)));
    }
}
