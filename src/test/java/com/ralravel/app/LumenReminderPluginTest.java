/*
 * Tests the plug-in's web-facing methods by calling them through the activity's bridge, as the web
 * page would. Each test checks the resolved data or the rejection text, and the alarms left with
 * the shadowed AlarmManager. Every test gets a fresh Hosts after exact alarms are allowed, so a
 * single test can turn that permission off for itself.
 */
package com.ralravel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 1 to 4: the web page's calls, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class LumenReminderPluginTest {

    /**
     * A fixed trigger time in milliseconds, so the alarm's triggerAtTime can be compared with it
     * exactly.
     */
    private static final long AT = 1_900_000_000_000L;
    private Hosts hosts;

    @Before
    public void startApp() {
        // This is a static Robolectric setting, reset to allowed before each test. The test that
        // needs a refusal sets it to false itself.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        hosts = new Hosts();
    }

    @Test
    public void appStartHandsTheWebPagesCallsToThePlugin() throws Exception {
        PluginCall call = hosts.call("getReminderVoiceEnabled", "{}");
        // With nothing saved yet the voice setting reads true, which also shows that the bridge
        // reached the plug-in.
        assertTrue(call.getResult().getBoolean("enabled"));
    }

    @Test
    public void voiceSettingIsSavedAndReadBack() throws Exception {
        hosts.call("setReminderVoiceEnabled", "{\"enabled\":false}");
        assertEquals(false, hosts.call("getReminderVoiceEnabled", "{}").getResult().getBoolean("enabled"));
        hosts.call("setReminderVoiceEnabled", "{\"enabled\":true}");
        assertEquals(true, hosts.call("getReminderVoiceEnabled", "{}").getResult().getBoolean("enabled"));
    }

    @Test
    public void voiceSettingWithoutEnabledIsRejected() throws Exception {
        // A missing enabled key makes the call reject rather than resolve, and the web page gets
        // this Italian message.
        assertEquals("Parametro mancante: enabled.", hosts.call("setReminderVoiceEnabled", "{}").getError());
    }

    @Test
    public void scheduleSetsAnExactAlarmCarryingTheReminder() throws Exception {
        PluginCall call = hosts.call("scheduleVoiceReminder", "{\"id\":7,\"atMillis\":" + AT
                + ",\"text\":\"pranzo\",\"userName\":\"Ada\",\"recurrence\":\"daily\",\"authToken\":\"t\"}");

        assertEquals(true, call.getResult().getBoolean("scheduled"));
        ShadowAlarmManager.ScheduledAlarm alarm = hosts.alarmOf(7);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AT, alarm.triggerAtTime);
        assertTrue(alarm.allowWhileIdle);
        // Every field of the call rides on the alarm's intent under a reminder_ prefix, and the
        // token rides as auth_token. Hosts.extras sorts the fields by key, which fixes this order.
        assertEquals("[auth_token=t, reminder_id=7, reminder_recurrence=daily, reminder_text=pranzo, reminder_user_name=Ada]",
                Hosts.extras(shadowOf(alarm.operation).getSavedIntent()));
    }

    @Test
    public void scheduleWithoutIdAtMillisOrTextIsRejected() throws Exception {
        String error = "Parametri mancanti: id, atMillis, text sono richiesti.";
        // Each of the three calls drops one required field. All three get the same message, and
        // none of them leaves an alarm.
        assertEquals(error, hosts.call("scheduleVoiceReminder", "{\"atMillis\":" + AT + ",\"text\":\"a\"}").getError());
        assertEquals(error, hosts.call("scheduleVoiceReminder", "{\"id\":1,\"text\":\"a\"}").getError());
        assertEquals(error, hosts.call("scheduleVoiceReminder", "{\"id\":1,\"atMillis\":" + AT + "}").getError());
        assertTrue(hosts.alarmClock.getScheduledAlarms().isEmpty());
    }

    @Test
    public void scheduleWithoutExactAlarmsAllowedSetsNoneAndSaysSo() throws Exception {
        // Without the permission the call still resolves, with scheduled false, instead of
        // rejecting.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        PluginCall call = hosts.call("scheduleVoiceReminder", "{\"id\":1,\"atMillis\":" + AT + ",\"text\":\"a\"}");
        assertEquals(false, call.getResult().getBoolean("scheduled"));
        assertTrue(hosts.alarmClock.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelRemovesTheAlarmAndTheNotification() throws Exception {
        hosts.call("scheduleVoiceReminder", "{\"id\":3,\"atMillis\":" + AT + ",\"text\":\"a\",\"recurrence\":\"daily\"}");
        // Firing and speaking first leaves both a daily alarm set again and a posted notification,
        // so the cancel has both to remove.
        hosts.fireAndSpeak(3);

        PluginCall call = hosts.call("cancelVoiceReminder", "{\"id\":3}");

        // A successful cancel resolves with an empty object.
        assertEquals(0, call.getResult().length());
        assertNull(hosts.alarmOf(3));
        assertNull(hosts.notifications.getNotification(3));
    }

    @Test
    public void cancelWithoutIdIsRejected() throws Exception {
        assertEquals("Parametro mancante: id.", hosts.call("cancelVoiceReminder", "{}").getError());
    }
}
