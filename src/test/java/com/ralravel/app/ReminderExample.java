/*
 * Walks the whole reminder flow once and prints each outcome instead of asserting it. The steps
 * are the voice setting, scheduling with one rejected call, a cancel, a spoken daily reminder and
 * its snooze, a one-off reminder marked done, a silent firing with voice off, and two server
 * checks against a local StubReminderServer. run starts that server and sets the
 * reminder.server.base property, then clears both in finally, so a failing step leaves neither
 * behind for later tests. All steps share one Hosts, so the alarms and notifications of earlier
 * steps stay visible.
 */
package com.ralravel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.PluginCall;
import com.ralravel.server.StubReminderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The README's example, not a test: it starts the app and does only the hosts' part (the web
 * page's calls, Android's alarm clock, the speech engine, the user's taps), printing what the
 * project's code produced at each step. Run: mvn -q test -Dtest=ReminderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderExample {

    /**
     * Formats alarm times in the JVM's default time zone; Locale.ROOT keeps the digits plain.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    private Hosts hosts;

    @Test
    public void run() throws Exception {
        // The server accepts the token that reminders 6 and 7 carry, and holds 6 as true and 7 as
        // false, keyed by the id as a string.
        StubReminderServer server = new StubReminderServer(0, "tok-123", Map.of("6", true, "7", false));
        // The same property that ServerCheckTest sets; run's finally clears it again.
        System.setProperty("reminder.server.base", server.baseUrl());
        try {
            steps(server);
        } finally {
            server.stop();
            System.clearProperty("reminder.server.base");
        }
    }

    private void steps(StubReminderServer server) throws Exception {
        System.out.println("== App start");
        hosts = new Hosts();
        System.out.println("MainActivity created; its bridge took LumenReminder");

        System.out.println("\n== Voice setting (web page)");
        web("getReminderVoiceEnabled", "{}");
        web("setReminderVoiceEnabled", "{\"enabled\":false}");
        web("getReminderVoiceEnabled", "{}");
        web("setReminderVoiceEnabled", "{\"enabled\":true}");

        System.out.println("\n== Scheduling (web page)");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        System.out.println("user allows \"Alarms & reminders\" for the app in the system settings");
        // One minute ahead, so every alarm lies in the future. All reminders here share this time
        // and differ only by id.
        long at = System.currentTimeMillis() + 60_000;
        web("scheduleVoiceReminder", "{\"id\":1,\"atMillis\":" + at
                + ",\"text\":\"prendi le medicine\",\"userName\":\"Giulia\",\"recurrence\":\"daily\"}");
        // Reminder 2 has no text and is rejected. Reminder 3 is scheduled and then cancelled, so
        // only reminder 1 keeps an alarm and the count printed below is 1.
        web("scheduleVoiceReminder", "{\"id\":2,\"atMillis\":" + at + ",\"userName\":\"Giulia\"}");
        web("scheduleVoiceReminder", "{\"id\":3,\"atMillis\":" + at + ",\"text\":\"annaffia le piante\"}");
        web("cancelVoiceReminder", "{\"id\":3}");
        System.out.println("alarms Android holds: " + hosts.alarmClock.getScheduledAlarms().size());
        System.out.println("alarm of reminder 1: " + alarm(1));
        System.out.println("alarm of reminder 3: " + alarm(3));

        System.out.println("\n== Reminder 1 fires (Android, speech engine)");
        speak(1);
        // Reminder 1 is daily, so this prints the alarm that the firing set again for it.
        System.out.println("alarm set again: " + alarm(1));

        System.out.println("\n== User taps \"Tra 10 min\" on reminder 1");
        // The snooze tap clears the notification and arms reminder 1 again, which the next two
        // lines show.
        hosts.tap(1, "Tra 10 min");
        System.out.println("notification 1: " + notification(1));
        System.out.println("snoozed alarm: " + alarm(1));

        System.out.println("\n== One-off reminder 4, without a name; user taps \"Fatto ✓\"");
        // This reminder has neither recurrence nor userName, so the lines below show whether an
        // alarm was set again and what the done tap leaves.
        web("scheduleVoiceReminder", "{\"id\":4,\"atMillis\":" + at + ",\"text\":\"chiama la mamma\"}");
        speak(4);
        System.out.println("alarm set again: " + alarm(4));
        hosts.tap(4, "Fatto ✓");
        System.out.println("notification 4 after \"Fatto ✓\": " + notification(4));

        System.out.println("\n== Voice off, reminder 5 fires");
        web("setReminderVoiceEnabled", "{\"enabled\":false}");
        web("scheduleVoiceReminder", "{\"id\":5,\"atMillis\":" + at + ",\"text\":\"esci il cane\"}");
        // Only fire, not speak: with the voice off no engine starts, so there is nothing to
        // answer. The voice is turned back on afterwards for the later reminders.
        ReminderSpeechService service = hosts.fire(5);
        System.out.println("speech engine started: " + hosts.engineCreated());
        System.out.println("notification 5: " + notification(5));
        System.out.println("service stopped: " + shadowOf(service).isStoppedBySelf());
        web("setReminderVoiceEnabled", "{\"enabled\":true}");

        System.out.println("\n== Server check (stand-in server on " + server.baseUrl() + ": 6 active, 7 not active)");
        web("scheduleVoiceReminder", "{\"id\":6,\"atMillis\":" + at
                + ",\"text\":\"bevi un bicchiere d'acqua\",\"userName\":\"Giulia\",\"recurrence\":\"daily\",\"authToken\":\"tok-123\"}");
        web("scheduleVoiceReminder", "{\"id\":7,\"atMillis\":" + at
                + ",\"text\":\"palestra\",\"userName\":\"Giulia\",\"recurrence\":\"daily\",\"authToken\":\"tok-123\"}");
        speak(6);
        System.out.println("alarm set again: " + alarm(6));
        // The server holds reminder 7 as false, so awaitServerCheck ends when the service stops
        // itself rather than when an engine appears.
        service = hosts.fire(7);
        hosts.awaitServerCheck(service);
        System.out.println("reminder 7: speech engine started: " + hosts.engineCreated()
                + "; notification: " + notification(7) + "; service stopped: " + shadowOf(service).isStoppedBySelf()
                + "; alarm: " + alarm(7));
    }

    /** Fires a reminder's alarm, answers the speech engine, and prints each step. */
    private void speak(int reminderId) throws Exception {
        ReminderSpeechService service = hosts.fire(reminderId);
        // serviceIntent is the intent that fire just took from the started-service queue.
        System.out.println("service started with " + Hosts.extras(hosts.serviceIntent));
        // Without a token the engine already exists after fire, so this returns at once. With a
        // token it waits for the server's answer.
        hosts.awaitServerCheck(service);
        System.out.println("notification while waiting for the engine: " + notification(reminderId));
        // Until the engine answers, the notification printed just before still shows the waiting
        // state.
        ShadowTextToSpeech engine = hosts.engineStarts(TextToSpeech.SUCCESS);
        System.out.println("spoken (" + engine.getCurrentLanguage() + "): \"" + engine.getLastSpokenText() + "\"");
        System.out.println("notification: " + notification(reminderId));
        // Idling delivers the end of the utterance posted on the main looper, which is what stops
        // the service and re-posts the notification.
        Hosts.idle();
        System.out.println("speech ended; service stopped: " + shadowOf(service).isStoppedBySelf()
                + "; notification re-posted: " + notification(reminderId));
    }

    private void web(String method, String json) throws Exception {
        PluginCall call = hosts.call(method, json);
        System.out.println(method + " " + json + " -> "
                + (call.getError() != null ? "rejected: " + call.getError() : call.getResult()));
    }

    private String alarm(int reminderId) {
        ShadowAlarmManager.ScheduledAlarm alarm = hosts.alarmOf(reminderId);
        // Prints "none" when Android holds no alarm for the id. Otherwise it prints the trigger
        // time and the sorted extras.
        return alarm == null ? "none"
                : "at " + clock.format(alarm.triggerAtTime) + " " + Hosts.extras(shadowOf(alarm.operation).getSavedIntent());
    }

    private String notification(int reminderId) {
        Notification n = hosts.notifications.getNotification(reminderId);
        if (n == null) {
            return "none";
        }
        List<String> actions = new ArrayList<>();
        // Notification.actions is null for a notification built without actions, so it is checked
        // before the loop.
        if (n.actions != null) {
            for (Notification.Action action : n.actions) {
                actions.add(action.title.toString());
            }
        }
        return "\"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" actions " + actions;
    }
}
