/*
 * Turns the ongoing navigation notification of one maps package into turn cues that are sent to
 * the cluster through ClusterChannel. Regexes pull the step distance from the title and the hours,
 * minutes and remaining distance from the sub text, while direction words in the body choose the
 * prefix. MapsBridge keeps the last sent cue and send time across notifications, and these are
 * used to throttle repeats. On connect the listener also registers for active media session
 * changes. On disconnect it removes that registration and clears the MapsBridge controller and its
 * callback.
 */
package com.torvitra.pitwall.cluster;

import android.app.Notification;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import com.torvitra.pitwall.protocol.ClusterFrames;
import com.torvitra.pitwall.protocol.Nav;

import unnamed.ActiveSessionsListener;
import unnamed.AppSettings;
import unnamed.ClusterChannel;
import unnamed.LogBook;
import unnamed.MapsBridge;
import unnamed.NavCue;
import unnamed.SessionHandler;

public final class LabsListener extends NotificationListenerService {
    /**
     * Kept so onListenerDisconnected can remove the same listener that was registered.
     */
    private ActiveSessionsListener listener;

    @Override
    public void onListenerConnected() {
        ComponentName name = new ComponentName(this, LabsListener.class);
        MediaSessionManager sessions = getSystemService(MediaSessionManager.class);
        SessionHandler handler = new SessionHandler();
        handler.owner = this;
        Throwable error = null;
        // Registration and the first session snapshot share one try block, so any failure in
        // either one is only logged.
        try {
            listener = new ActiveSessionsListener();
            listener.handler = handler;
            sessions.addOnActiveSessionsChangedListener(listener, name);
            handler.onSessions(sessions.getActiveSessions(name));
        } catch (Throwable e) {
            error = e;
        }
        if (error != null) {
            String s = "media sessions: " + error;
            Log.w("Labs", s);
            LogBook.INSTANCE.add('W', "Labs", s);
        }
    }

    @Override
    public void onListenerDisconnected() {
        // The removal is skipped when no listener was created.
        if (listener != null) getSystemService(MediaSessionManager.class).removeOnActiveSessionsChangedListener(listener);
        MediaController cur = MapsBridge.controller;
        if (cur != null) cur.unregisterCallback(MapsBridge.controllerCallback);
        MapsBridge.controller = null;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Only ongoing notifications from this package get through, and only when both the labs
        // setting and labs_nav are on.
        if (!Intrinsics.areEqual(sbn.getPackageName(), "com.google.android.apps.maps")) return;
        if (!sbn.isOngoing()) return;
        AppSettings settings = new AppSettings(this);
        if (!settings.labsEnabled()) return;
        if (!settings.prefs.getBoolean("labs_nav", false)) return;
        Notification note = sbn.getNotification();
        Bundle extras = note.extras;
        CharSequence titleCs = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence textCs = extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence subTextCs = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        String title = titleCs != null ? titleCs.toString() : "";
        String body = textCs != null ? textCs.toString() : "";
        String bodyLc = body.toLowerCase(Locale.ROOT);
        // Arrival is detected from words in the lowercased body, or "arrive" in the title.
        boolean arriving = bodyLc.contains("arrive") || bodyLc.contains("destination") || title.toLowerCase(Locale.ROOT).contains("arrive");
        // The step distance is a number with an optional decimal point or comma followed by km or
        // m, for example "300 m" or "1,2 km", and is converted by MapsBridge.parseDistance.
        MatchResult distanceMatch = new Regex("(\\d+(?:[.,]\\d+)?)\\s*(km|m)\\b").find(title, 0);
        Integer maneuverM = distanceMatch != null ? MapsBridge.parseDistance(distanceMatch.getGroupValues().get(1), distanceMatch.getGroupValues().get(2)) : null;
        NavCue cue;
        // No cue is made when the title has no distance and the step is not an arrival. An arrival
        // without a distance gets distance 0.
        if (maneuverM == null && !arriving) {
            cue = null;
        } else {
            int distance = maneuverM != null ? maneuverM : 0;
            // Arriving gives no prefix; straight, continue or "head " goes straight on, and any
            // other step without left or right is a turn.
            int icon = arriving ? Nav.PREFIX_NONE
                    : bodyLc.contains("left") ? Nav.PREFIX_LEFT
                    : bodyLc.contains("right") ? Nav.PREFIX_RIGHT
                    : !bodyLc.contains("straight") && !bodyLc.contains("continue") && !bodyLc.contains("head ") ? Nav.PREFIX_TURN : Nav.PREFIX_STRAIGHT;
            String sub = subTextCs != null ? subTextCs.toString() : "";

            // A missing or unparsable hours or minutes part counts as 0.
            MatchResult hrMatch = new Regex("(\\d+)\\s*hr").find(sub, 0);
            String hrText;
            Integer hrValue;
            int hours;
            if (hrMatch != null && (hrText = hrMatch.getGroupValues().get(1)) != null
                    && (hrValue = StringsKt.toIntOrNull(hrText)) != null) {
                hours = hrValue;
            } else {
                hours = 0;
            }

            MatchResult minMatch = new Regex("(\\d+)\\s*min").find(sub, 0);
            String minText;
            Integer minValue;
            int minutes;
            if (minMatch != null && (minText = minMatch.getGroupValues().get(1)) != null
                    && (minValue = StringsKt.toIntOrNull(minText)) != null) {
                minutes = minValue;
            } else {
                minutes = 0;
            }

            // The remaining distance is the first number-and-unit in the sub text. "15 min" does
            // not match, because the word boundary fails after "m"; the value is 0 when nothing
            // parses.
            MatchResult leftMatch = new Regex("(\\d+(?:[.,]\\d+)?)\\s*(km|m)\\b").find(sub, 0);
            Integer leftValue;
            int remaining;
            if (leftMatch != null && (leftValue = MapsBridge.parseDistance(leftMatch.getGroupValues().get(1),
                    leftMatch.getGroupValues().get(2))) != null) {
                remaining = leftValue;
            } else {
                remaining = 0;
            }

            cue = new NavCue();
            cue.distance = distance;
            cue.icon = icon;
            // Flags are set only when arriving.
            cue.flags = arriving ? Nav.ARRIVED : 0;
            // For example, "1 hr 15 min" gives (1*60+15)*60 = 4500 seconds.
            cue.etaSeconds = (hours * 60 + minutes) * 60;
            cue.remaining = remaining;
        }
        if (cue == null) return;
        Icon largeIcon = note.getLargeIcon();
        // resource id of the large icon when it has one, otherwise its hash
        Integer iconKey = null;
        if (largeIcon != null) {
            int resId = largeIcon.getResId();
            iconKey = resId != 0 ? resId : largeIcon.hashCode();
        }
        // Logs only when the cue differs from the last sent cue by NavCue.equals.
        if (!cue.equals(MapsBridge.lastCue)) {
            String s = "maps step " + cue.distance + " m prefix " + cue.icon + " icon " + iconKey;
            Log.i("Labs", s);
            LogBook.INSTANCE.add('I', "Labs", s);
        }
        long now = System.currentTimeMillis();
        NavCue last = MapsBridge.lastCue;
        // A cue with the same icon and flags as the last sent one goes out at most once per
        // second, while a change of icon or flags is sent at once. A distance change alone does
        // not count, so 300 m followed by 250 m 400 ms later is dropped.
        boolean same = false;
        if (last != null) {
            same = last.icon == cue.icon && last.flags == cue.flags;
        }
        if (!same || now - MapsBridge.lastSentAt >= 1000) {
            // The last cue and send time are updated only when a frame is actually sent.
            MapsBridge.lastCue = cue;
            MapsBridge.lastSentAt = now;
            ClusterChannel.send(ClusterFrames.INSTANCE.nav(cue.distance, cue.etaSeconds, cue.remaining, cue.flags, cue.icon, false, false));
        }
    }

}
