/*
 * Drives the app under Robolectric from outside. It builds MainActivity, sends bridge calls, fires
 * the shadowed alarm, and builds the service from the intent the receiver started. It then answers
 * the speech engine and taps notification actions. Each Hosts object holds one activity with its
 * shadowed alarm and notification managers. fire must come before engineCreated, awaitServerCheck
 * or engineStarts, because it records the engine that existed before the firing and leaves the new
 * service for them. Nearly every step ends by idling the main looper so that posted work runs.
 */
package com.ralravel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The hosts' part around the project's code, for the example and the tests: the web page's calls
 * through the bridge, Android's alarm clock and service start, the speech engine, the user's taps.
 */
final class Hosts {

    /**
     * setup() takes the activity through onCreate, so the bridge and its LumenReminder plug-in
     * exist as soon as this field is set.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final Application app = activity.getApplication();
    final ShadowAlarmManager alarmClock = shadowOf(app.getSystemService(AlarmManager.class));
    final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    /** The intent that ReminderReceiver started the service with, at the last firing. */
    Intent serviceIntent;
    /**
     * The TextToSpeech instance that was last before the latest fire. engineCreated compares by
     * reference against it, so a firing that builds no engine leaves the two equal.
     */
    private TextToSpeech engineBefore;

    /** The web page's call to the plug-in LumenReminder, its data as JSON. */
    PluginCall call(String method, String json) throws JSONException {
        return activity.getBridge().callPluginMethod("LumenReminder", method, json);
    }

    /** The alarm that Android holds for a reminder, or null. */
    ShadowAlarmManager.ScheduledAlarm alarmOf(int reminderId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmClock.getScheduledAlarms()) {
            // An alarm whose intent has no reminder_id reads -1 and never matches a real id. The
            // first matching alarm wins.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("reminder_id", -1) == reminderId) {
                return alarm;
            }
        }
        return null;
    }

    /** Android at the alarm's time: fires its PendingIntent and starts the service that the receiver asked for. */
    ReminderSpeechService fire(int reminderId) {
        // This must be read before the alarm fires, since the service may create its engine during
        // the firing itself.
        engineBefore = ShadowTextToSpeech.getLastTextToSpeechInstance();
        alarmClock.fireAlarm(alarmOf(reminderId));
        idle();
        serviceIntent = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1 deliver the first start command, as Android would for a service
        // that was not yet running.
        return Robolectric.buildService(ReminderSpeechService.class, serviceIntent).create().startCommand(0, 1).get();
    }

    /** Waits, 10 s at most, until the last firing's server check has stopped the service or started the engine. */
    void awaitServerCheck(ReminderSpeechService service) throws InterruptedException {
        // 1000 rounds of 10 ms make the 10 s limit. The loop returns early once the service
        // stopped itself or a new engine exists, and on timeout it just falls through without
        // failing.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf() && !engineCreated(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Fires a reminder and lets it run through: server check, engine start-up, end of speech. */
    ReminderSpeechService fireAndSpeak(int reminderId) throws InterruptedException {
        ReminderSpeechService service = fire(reminderId);
        awaitServerCheck(service);
        engineStarts(TextToSpeech.SUCCESS);
        idle();
        return service;
    }

    /** Whether the service of the last firing created a speech engine. */
    boolean engineCreated() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance() != engineBefore;
    }

    /** The speech engine answers its start-up; after SUCCESS it reports the utterance's end on the main looper. */
    ShadowTextToSpeech engineStarts(int status) {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(status);
        return engine;
    }

    /** The user's tap on a notification's action. */
    void tap(int reminderId, String title) throws PendingIntent.CanceledException {
        for (Notification.Action action : notifications.getNotification(reminderId).actions) {
            // Every action whose title matches is sent, not only the first one.
            if (title.equals(action.title.toString())) {
                action.actionIntent.send();
            }
        }
        idle();
    }

    /** An intent's extras, sorted by key. */
    static String extras(Intent intent) {
        List<String> pairs = new ArrayList<>();
        // Sorting the keys makes the string stable for assertions. For example, extras
        // reminder_text=pranzo and reminder_id=4 print as "[reminder_id=4, reminder_text=pranzo]".
        for (String key : new TreeSet<>(intent.getExtras().keySet())) {
            pairs.add(key + "=" + intent.getExtras().get(key));
        }
        return pairs.toString();
    }

    static void idle() {
        // Runs the tasks that are due now on the main looper without moving its clock, so delayed
        // work such as a timeout still waits.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
