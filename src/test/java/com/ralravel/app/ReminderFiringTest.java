/*
 * Tests what happens once an alarm fires. The receiver starts ReminderSpeechService in the
 * foreground with the reminder's extras, and the service speaks the text in Italian. With the
 * voice off, an engine error or a silent engine, it falls back to the final notification instead.
 * Daily and weekly reminders are set again, and the notification's done and snooze actions clear
 * it or arm it again. Each test schedules through the bridge one minute ahead with the text
 * pranzo, then fires with Hosts and answers the engine by hand, so the test decides when start-up
 * and the end of speech happen.
 */
package com.ralravel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.ralravel.server.StubReminderServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

/** Jobs 5 to 9, 11 and 12: alarm PendingIntent, receiver, service, and the notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class ReminderFiringTest {

    /**
     * 86,400,000 ms in one day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Hosts hosts;

    @Before
    public void startApp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        hosts = new Hosts();
    }

    /**
     * more is spliced in as further JSON members and must start with a comma. For example,
     * ",\"userName\":\"Ada\"" gives {"id":4,"atMillis":…,"text":"pranzo","userName":"Ada"}.
     */
    private void schedule(int id, String more) throws Exception {
        hosts.call("scheduleVoiceReminder", "{\"id\":" + id + ",\"atMillis\":" + (System.currentTimeMillis() + 60_000)
                + ",\"text\":\"pranzo\"" + more + "}");
    }

    private String text(int id) {
        return hosts.notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * The final notification shows the bare text, with done as the first action and snooze as the
     * second. Hosts.tap finds them by these exact titles.
     */
    private void assertFinalNotification(int id) {
        Notification notification = hosts.notifications.getNotification(id);
        assertEquals("pranzo", text(id));
        assertEquals("Fatto ✓", notification.actions[0].title.toString());
        assertEquals("Tra 10 min", notification.actions[1].title.toString());
    }

    @Test
    public void alarmStartsTheSpeechServiceInTheForegroundWithTheReminder() throws Exception {
        schedule(4, ",\"userName\":\"Ada\",\"recurrence\":\"weekly\"");
        ReminderSpeechService service = hosts.fire(4);

        assertEquals("[reminder_id=4, reminder_recurrence=weekly, reminder_text=pranzo, reminder_user_name=Ada]",
                Hosts.extras(hosts.serviceIntent));
        assertEquals(4, shadowOf(service).getLastForegroundNotificationId());
        // Before the engine answers, the foreground notification carries the waiting text instead
        // of the reminder.
        assertEquals("Promemoria in arrivo...", text(4));
    }

    @Test
    public void reminderIsSpokenInItalianThenNotifiedWithItsActions() throws Exception {
        schedule(4, ",\"userName\":\"Ada\"");
        ReminderSpeechService service = hosts.fire(4);
        ShadowTextToSpeech engine = hosts.engineStarts(TextToSpeech.SUCCESS);

        // The spoken line is the userName, a comma and the text.
        assertEquals("Ada, pranzo", engine.getLastSpokenText());
        assertEquals(new Locale("it", "IT"), engine.getCurrentLanguage());
        assertEquals(AudioManager.STREAM_NOTIFICATION, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        assertFinalNotification(4);

        Hosts.idle(); // the engine reports the utterance's end
        // When speech ends, the service stops and drops its foreground link, while the final
        // notification stays posted.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
        assertFinalNotification(4);
    }

    @Test
    public void reminderWithoutANameGreetsWithCiao() throws Exception {
        schedule(4, "");
        hosts.fire(4);
        assertEquals("Ciao, pranzo", hosts.engineStarts(TextToSpeech.SUCCESS).getLastSpokenText());
    }

    @Test
    public void voiceOffGivesTheNotificationWithoutSpeech() throws Exception {
        hosts.call("setReminderVoiceEnabled", "{\"enabled\":false}");
        schedule(4, "");
        ReminderSpeechService service = hosts.fire(4);

        // No engine was created at all; Robolectric's record of the last instance starts empty in
        // each test.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertFinalNotification(4);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void engineFailingAtStartUpGivesTheNotificationAtOnce() throws Exception {
        schedule(4, "");
        ReminderSpeechService service = hosts.fire(4);
        ShadowTextToSpeech engine = hosts.engineStarts(TextToSpeech.ERROR);

        assertNull(engine.getLastSpokenText());
        assertFinalNotification(4);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void engineRefusingTheSpeechStopsTheServiceAtOnce() throws Exception {
        schedule(4, "");
        ReminderSpeechService service = hosts.fire(4);
        ShadowTextToSpeech.getLastTextToSpeechInstance().shutdown(); // speak() now answers ERROR

        // Start-up succeeds but speak fails, so no end of speech will come, and the service has to
        // stop without the looper being idled.
        hosts.engineStarts(TextToSpeech.SUCCESS);

        assertFinalNotification(4);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void reminderArrivingWhileAnotherIsSpokenIsSpokenToo() throws Exception {
        schedule(4, "");
        schedule(5, "");
        ReminderSpeechService service = hosts.fire(4);
        hosts.engineStarts(TextToSpeech.SUCCESS);

        // Reminder 5 fires while reminder 4 is still being spoken. Its start command goes to the
        // same running service with start id 2.
        hosts.alarmClock.fireAlarm(hosts.alarmOf(5));
        Hosts.idle();
        service.onStartCommand(shadowOf(hosts.app).getNextStartedService(), 0, 2);

        // The engine last created answers and speaks reminder 5. One idle then ends the speech,
        // stops the service and leaves reminder 5's notification.
        assertEquals("Ciao, pranzo", hosts.engineStarts(TextToSpeech.SUCCESS).getLastSpokenText());
        Hosts.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFinalNotification(5);
    }

    @Test
    public void silentEngineGivesTheNotificationAfterSixSeconds() throws Exception {
        schedule(4, "");
        ReminderSpeechService service = hosts.fire(4);

        // 5,999 ms of main-looper time is one short of the 6 s limit, so the waiting text still
        // shows. The next millisecond runs the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_999));
        assertEquals("Promemoria in arrivo...", text(4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFinalNotification(4);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void dailyAndWeeklyRemindersAreScheduledAgainAndOthersNot() throws Exception {
        schedule(1, ",\"recurrence\":\"daily\"");
        schedule(2, ",\"recurrence\":\"weekly\"");
        schedule(3, ",\"recurrence\":\"monthly\"");
        for (int id = 1; id <= 3; id++) {
            // firedAt is taken before the firing, so the new alarm lies at least one day, or 7
            // days (604,800,000 ms), after it. The 10 s margin covers the time that firing and
            // speech take.
            long firedAt = System.currentTimeMillis();
            hosts.fireAndSpeak(id);
            if (id < 3) {
                long expected = firedAt + (id == 1 ? DAY : 7 * DAY);
                long next = hosts.alarmOf(id).triggerAtTime;
                assertTrue("reminder " + id, next >= expected && next < expected + 10_000);
                assertEquals("pranzo", shadowOf(hosts.alarmOf(id).operation).getSavedIntent().getStringExtra("reminder_text"));
            }
        }
        // A monthly recurrence is not set again, so Android keeps no alarm for reminder 3.
        assertNull(hosts.alarmOf(3));
    }

    @Test
    public void doneClearsTheNotification() throws Exception {
        schedule(4, "");
        hosts.fireAndSpeak(4);

        hosts.tap(4, "Fatto ✓");

        assertNull(hosts.notifications.getNotification(4));
    }

    @Test
    public void snoozeClearsTheNotificationAndSchedulesTheSameReminderTenMinutesOn() throws Exception {
        // The server accepts t and holds 4 as active, so the firing speaks. The server is stopped
        // before the tap, so the snooze runs with the server gone.
        StubReminderServer server = new StubReminderServer(0, "t", Map.of("4", true));
        System.setProperty("reminder.server.base", server.baseUrl());
        schedule(4, ",\"userName\":\"Ada\",\"recurrence\":\"daily\",\"authToken\":\"t\"");
        hosts.fireAndSpeak(4);
        server.stop();
        System.clearProperty("reminder.server.base");
        long tappedAt = System.currentTimeMillis();

        hosts.tap(4, "Tra 10 min");

        assertNull(hosts.notifications.getNotification(4));
        ShadowAlarmManager.ScheduledAlarm alarm = hosts.alarmOf(4);
        // Ten minutes is 600,000 ms after the tap, with a 10 s margin for the tap's own work.
        assertTrue(alarm.triggerAtTime >= tappedAt + 600_000 && alarm.triggerAtTime < tappedAt + 610_000);
        // The snoozed alarm carries every field of the original reminder, including its token and
        // recurrence.
        assertEquals("[auth_token=t, reminder_id=4, reminder_recurrence=daily, reminder_text=pranzo, reminder_user_name=Ada]",
                Hosts.extras(shadowOf(alarm.operation).getSavedIntent()));
    }

    @Test
    public void snoozeWithoutTextIsIgnored() throws Exception {
        schedule(4, "");
        hosts.fireAndSpeak(4);

        // A hand-made broadcast that carries only reminder_id. Without text the snooze receiver
        // leaves the notification in place and sets no alarm.
        hosts.app.sendBroadcast(new Intent(hosts.app, ReminderSnoozeReceiver.class).putExtra("reminder_id", 4));
        Hosts.idle();

        assertNotNull(hosts.notifications.getNotification(4));
        assertNull(hosts.alarmOf(4));
    }
}
