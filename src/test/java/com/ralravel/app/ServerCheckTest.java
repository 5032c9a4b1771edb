/*
 * Tests the check that a reminder carrying an authToken makes against StubReminderServer before it
 * speaks. An active reminder is spoken, while one that is no longer active stays silent, with no
 * notification and no alarm set again. A refused token or a stopped server still lets the reminder
 * speak. Each test starts a fresh server that accepts tok, with reminder 1 active and 2 not, and
 * the property is cleared after each test.
 */
package com.ralravel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.ralravel.server.StubReminderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Map;

/** Job 10: with an authToken the service asks the server (here its stand-in) before it speaks. */
@RunWith(RobolectricTestRunner.class)
public class ServerCheckTest {

    private Hosts hosts;
    private StubReminderServer server;

    @Before
    public void startAppAndServer() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        hosts = new Hosts();
        server = new StubReminderServer(0, "tok", Map.of("1", true, "2", false));
        System.setProperty("reminder.server.base", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("reminder.server.base");
    }

    /**
     * Schedules a daily reminder for Ada with the given token and fires it. It then waits until
     * the check has either stopped the service or created the engine.
     */
    private ReminderSpeechService fireDaily(int id, String token) throws Exception {
        hosts.call("scheduleVoiceReminder", "{\"id\":" + id + ",\"atMillis\":" + (System.currentTimeMillis() + 60_000)
                + ",\"text\":\"pranzo\",\"userName\":\"Ada\",\"recurrence\":\"daily\",\"authToken\":\"" + token + "\"}");
        ReminderSpeechService service = hosts.fire(id);
        hosts.awaitServerCheck(service);
        return service;
    }

    private void assertSpoken() {
        assertEquals("Ada, pranzo", hosts.engineStarts(TextToSpeech.SUCCESS).getLastSpokenText());
    }

    @Test
    public void activeReminderIsSpoken() throws Exception {
        fireDaily(1, "tok");
        assertSpoken();
    }

    @Test
    public void reminderNoLongerActiveIsSilencedAndNotScheduledAgain() throws Exception {
        ReminderSpeechService service = fireDaily(2, "tok");

        assertTrue(shadowOf(service).isStoppedBySelf());
        // The check stopped the service before any engine was created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(hosts.notifications.getNotification(2));
        assertNull(hosts.alarmOf(2));
    }

    @Test
    public void refusedTokenOrUnreachableServerGoesOn() throws Exception {
        fireDaily(2, "wrong");
        assertSpoken();

        // With the server stopped, reminder 2 is spoken even with the right token, although the
        // server would have held it as not active.
        server.stop();
        fireDaily(2, "tok");
        assertSpoken();
    }
}
