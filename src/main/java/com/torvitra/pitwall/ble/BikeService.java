/*
 * Runs the foreground service that owns the Bluetooth LE link to the bike and its ongoing
 * notification. onCreate creates the notification channel, restores the engine temperature offset
 * and registers with shared registries. It also starts a status watcher and wires a BikeLink to
 * its listeners, handlers, retry tasks, watchdog and GATT callback. onStartCommand then does one
 * of three things: starts a first connection, leaves a link that is still delivering data alone,
 * or schedules a reconnect. onDestroy clears the static running flag, tears down the GATT and
 * publishes a resting status. The notification is always built from LinkState, and
 * refreshNotification reposts it only when the status or recording flag changes.
 */
package com.torvitra.pitwall.ble;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.torvitra.pitwall.protocol.EngineTemp;
import com.torvitra.pitwall.protocol.Frame;
import com.torvitra.pitwall.ui.MainActivity;
import com.torvitra.twistgrip.R;

import unnamed.AppServices;
import unnamed.AppSettings;
import unnamed.BikeLink;
import unnamed.ClusterChannel;
import unnamed.GattCloser;
import unnamed.GpsTracker;
import unnamed.LinkCallback;
import unnamed.LinkGattCallback;
import unnamed.LinkRunnable;
import unnamed.LinkState;
import unnamed.LinkStatus;
import unnamed.LinkWatchdog;
import unnamed.LocationFilter;
import unnamed.LogBook;
import unnamed.PacketParser;
import unnamed.ServiceCallback;
import unnamed.SessionHooks;
import unnamed.SourceKind;
import unnamed.SourceRegistry;
import unnamed.StatusWatcher;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public final class BikeService extends Service {
    /**
     * A supervisor job on the main dispatcher, so a failing child coroutine does not cancel the
     * others; onDestroy cancels the whole scope.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GpsTracker gps;
    public BikeLink link;

    /**
     * Holds the last type accepted by a successful startForeground, and each later start command
     * reuses it.
     */
    public byte foregroundType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;

    /**
     * Static and volatile so it can be read outside this instance. It is set when the first
     * connection is started, which makes later start commands reconnect instead of rebuilding the
     * device, and it is cleared in onDestroy.
     */
    public static volatile boolean running;

    /**
     * The status and recording flag last shown in the notification, compared by
     * refreshNotification to skip reposts that would change nothing.
     */
    public LinkStatus lastState;
    public boolean lastRecording;

    /**
     * Written by BikePresenceService: true once the companion device is reported out of range,
     * false when it appears again with auto-connect on.
     */
    public static volatile boolean bikeGone;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel id "link" must match the one used in buildNotification; low importance keeps
        // the ongoing notification quiet.
        NotificationChannel channel = new NotificationChannel("link", "Bike link", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);

        SessionHooks.init(this);

        SharedPreferences prefs = new AppSettings(this).prefs;
        // -1 means no saved offset; any value not above zero falls back to 25, e.g. a saved 0
        // gives offset 25 with confirmed false.
        int savedTemp = prefs.getInt("engine_temp_offset", -1);
        EngineTemp.offset = savedTemp != -1 && savedTemp > 0 ? savedTemp : EngineTemp.OFFSET_A;
        EngineTemp.confirmed = savedTemp > 0;

        SourceRegistry.INSTANCE.register(this);
        AppServices.INSTANCE.bind(this);

        GpsTracker tracker = new GpsTracker();
        tracker.service = this;
        tracker.locationManager = (tracker.context = getApplicationContext()).getSystemService(LocationManager.class);
        tracker.filter = new LocationFilter();
        gps = tracker;
        // StatusWatcher runs in the service scope, so it stops when onDestroy cancels that scope.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StatusWatcher(this));

        // The frame, packet and error listeners each keep a reference back to this service and are
        // told apart by the byte code they are created with.
        LinkCallback frame = new LinkCallback((byte) 7);
        frame.target = this;

        ServiceCallback packet = new ServiceCallback((byte) 0);
        packet.service = this;

        ServiceCallback error = new ServiceCallback((byte) 1);
        error.service = this;

        BikeLink bikeLink = new BikeLink();
        bikeLink.service = this;
        bikeLink.frameListener = frame;
        bikeLink.packetListener = packet;
        bikeLink.errorListener = error;
        // This handler is cleared in onDestroy. The separate gattHandler is not cleared there, so
        // the delayed GATT close posted during teardown can still run.
        bikeLink.handler = new Handler(Looper.getMainLooper());
        bikeLink.buffer = new byte[Frame.SIZE];
        bikeLink.parser = new PacketParser();
        bikeLink.gattHandler = new Handler(Looper.getMainLooper());
        LinkRunnable connectTask = new LinkRunnable((byte) 0);
        connectTask.link = bikeLink;
        bikeLink.connectTask = connectTask;
        LinkRunnable retryTask = new LinkRunnable((byte) 1);
        retryTask.link = bikeLink;
        bikeLink.retryTask = retryTask;
        LinkWatchdog watchdog = new LinkWatchdog();
        watchdog.link = bikeLink;
        bikeLink.watchdog = watchdog;
        bikeLink.gattCallback = new LinkGattCallback(bikeLink);
        link = bikeLink;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a start command that arrives after teardown takes the first-start path
        // and rebuilds the connection rather than reconnecting.
        running = false;
        mainHandler.removeCallbacksAndMessages(null);
        link.closed = true;
        link.handler.removeCallbacksAndMessages(null);
        // The GATT reference is taken and link.gatt is nulled before disconnecting, so the link no
        // longer points at a connection that is being closed.
        BluetoothGatt g = link.gatt;
        if (g != null) {
            link.gatt = null;
            try {
                g.disconnect();
            } catch (Throwable th) {
                // A failed disconnect is ignored so that teardown still completes.
            }
            // The close runs 800 ms after the disconnect request, on gattHandler, which survives
            // the handler clearing above.
            GattCloser closer = new GattCloser();
            closer.gatt = g;
            link.gattHandler.postDelayed(closer, 800);
        }
        link.writeCharacteristic = null;
        link.notifyCharacteristic = null;
        SourceRegistry.reset(SourceKind.Bike);
        gps.stop();
        SessionHooks.INSTANCE.onLinkEnd();
        CoroutineScopeKt.cancel(scope, null);
        // With a saved bike address the status rests at WAITING_FOR_BIKE; without one it rests at
        // NOT_PAIRED.
        LinkStatus state = new AppSettings(this).bikeAddress() == null ? LinkStatus.NOT_PAIRED : LinkStatus.WAITING_FOR_BIKE;
        LinkState.mutableStatus.setValue(state);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Disconnect action in the notification sends this action, which stops the service
        // before it tries to go foreground.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.example.pitwall.STOP")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // If the system refuses foreground start, the service stops instead of carrying on without
        // a foreground notification.
        if (!startForegroundSafely(foregroundType)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String address = new AppSettings(this).bikeAddress();
        // Without a saved address or the BLUETOOTH_CONNECT permission no device can be built, so
        // the service stops.
        if (address == null || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.w("BikeService", "not paired or no BLUETOOTH_CONNECT");
            LogBook.INSTANCE.add('W', "BikeService", "not paired or no BLUETOOTH_CONNECT");
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent != null ? intent.getAction() : null;
        // the link counts as live while data arrived within the last 5 seconds
        String request = "start request action=" + action
                + " running=" + running
                + " live=" + (running && link.lastDataAt != 0 && System.currentTimeMillis() - link.lastDataAt < BikeLink.STALE_MS);
        Log.i("BikeService", request);
        LogBook.INSTANCE.add('I', "BikeService", request);

        // First start: builds the device from the saved address, resets the retry and fail
        // counters, installs a sender for the link on ClusterChannel, and connects at once.
        if (!running) {
            running = true;
            BluetoothDevice dev = getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
            SessionHooks.INSTANCE.onLinkStart();
            SourceRegistry.reset(SourceKind.Bike);
            LinkCallback sender = new LinkCallback((byte) 6);
            sender.target = link;
            ClusterChannel.sender = sender;
            link.closed = false;
            link.device = dev;
            link.retryCount = 0;
            link.failCount = 0;
            link.beginAttempt("connect");
            link.connectAfter(0L);
            // Every path returns START_NOT_STICKY, so the system does not recreate the service
            // after killing it.
            return START_NOT_STICKY;
        }

        // Already running: a link that delivered data within STALE_MS is left alone. For example,
        // data 3 s ago means no reconnect, while a lastDataAt of 0 means no data yet and falls
        // through.
        if (link.lastDataAt != 0 && System.currentTimeMillis() - link.lastDataAt < BikeLink.STALE_MS) {
            return START_NOT_STICKY;
        }
        String reason;
        if (intent == null || (reason = intent.getAction()) == null) {
            reason = "start request";
        }
        // There is nothing to reconnect to unless an earlier first start set the device.
        if (link.device == null) {
            return START_NOT_STICKY;
        }
        String reconnect = "reconnect now: " + reason;
        Log.i("BikeLink", reconnect);
        LogBook.INSTANCE.add('I', "BikeLink", reconnect);
        // A reconnect resets both counters, publishes CONNECTING and connects after one second,
        // unlike the immediate first connect.
        link.retryCount = 0;
        link.failCount = 0;
        link.beginAttempt("reconnect");
        LinkState.mutableStatus.setValue(LinkStatus.CONNECTING);
        link.connectAfter(1000L);
        return START_NOT_STICKY;
    }

    public final void refreshNotification() {
        LinkStatus state = LinkState.status.getValue();
        boolean recording = LinkState.recording.getValue();
        // Returns early when neither the status nor the recording flag has changed since the last
        // post.
        if (state == lastState && recording == lastRecording) return;
        lastState = state;
        lastRecording = recording;
        // Id 1 is the foreground notification's id, so this replaces it in place.
        getSystemService(NotificationManager.class).notify(1, buildNotification());
    }

    /**
     * Returns false instead of throwing when startForeground is refused; foregroundType is updated
     * only on success.
     */
    public final boolean startForegroundSafely(int type) {
        try {
            startForeground(1, buildNotification(), type);
            foregroundType = (byte) type;
            return true;
        } catch (Exception e) {
            String s = "startForeground(" + type + ") refused: " + e;
            Log.w("BikeService", s);
            LogBook.INSTANCE.add('W', "BikeService", s);
            return false;
        }
    }

    public final Notification buildNotification() {
        // Request codes 0 and 1 keep the open and stop pending intents distinct; both are
        // immutable.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, BikeService.class).setAction("com.example.pitwall.STOP"),
                PendingIntent.FLAG_IMMUTABLE);
        LinkStatus state = LinkState.status.getValue();

        String s;
        // Any status other than CONNECTING or STREAMING shows the waiting text.
        switch (state) {
            case CONNECTING:
                s = "Connecting";
                break;
            case STREAMING:
                s = LinkState.recording.getValue() ? "Live, recording ride" : "Live";
                break;
            default:
                s = "Waiting for the bike";
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "link");
        nb.setSmallIcon(R.drawable.ic_stat_pitwall);
        nb.setContentTitle("RTR 310");
        nb.setContentText(s);
        nb.setOngoing(true);
        nb.setOnlyAlertOnce(true);
        nb.setContentIntent(open);
        nb.addAction(0, "Disconnect", stop);
        return nb.build();
    }
}
