package com.ralravel.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin Capacitor per i reminder vocali di Ralravel.
 *
 * scheduleVoiceReminder() programma un alarm esatto tramite ReminderScheduler, che
 * all'ora indicata fa partire ReminderReceiver.
 *
 * Parametro recurrence opzionale:
 *   "daily"  — reminder giornaliero
 *   "weekly" — reminder settimanale
 *   omesso   — reminder una-tantum
 *
 * Accetta opzionalmente anche userName per la personalizzazione del testo TTS lato native,
 * e authToken, usato per verificare sul server se il reminder è ancora attivo
 * (ReminderScheduler.isStillActiveOnServer).
 *
 * setReminderVoiceEnabled salva l'impostazione audio voce nelle SharedPreferences;
 * getReminderVoiceEnabled la restituisce (default ON).
 */
@CapacitorPlugin(name = "LumenReminder")
public class LumenReminderPlugin extends Plugin {

    /**
     * Renaming this file or key leaves earlier saved settings unread, so the value falls back to
     * the default ON.
     */
    private static final String PREFS_NAME = "lumen_reminder_prefs";
    private static final String VOICE_ENABLED_KEY = "voice_enabled";

    @PluginMethod
    public void scheduleVoiceReminder(PluginCall call) {
        // The getters return null when a key is absent, so the check below can reject missing
        // required fields; userName, recurrence and authToken may stay null.
        Integer id = call.getInt("id");
        Long atMillis = call.getLong("atMillis");
        String text = call.getString("text");
        String userName = call.getString("userName");
        String recurrence = call.getString("recurrence"); // "daily", "weekly", o null
        String authToken = call.getString("authToken"); // opzionale

        if (id == null || atMillis == null || text == null) {
            call.reject("Parametri mancanti: id, atMillis, text sono richiesti.");
            return;
        }

        // "scheduled" is false when no alarm was set: no AlarmManager, or no exact-alarm permission.
        boolean scheduled = ReminderScheduler.schedule(getContext(), id, atMillis, text, userName, recurrence, authToken);

        JSObject result = new JSObject();
        result.put("scheduled", scheduled);
        call.resolve(result);
    }

    @PluginMethod
    public void cancelVoiceReminder(PluginCall call) {
        Integer id = call.getInt("id");

        if (id == null) {
            call.reject("Parametro mancante: id.");
            return;
        }

        // This removes the pending alarm. The notification is cleared separately below because it
        // uses the same reminder id as its notification id.
        ReminderScheduler.cancel(getContext(), id);

        // Cancella subito eventuale notifica già visualizzata
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }

        call.resolve();
    }

    @PluginMethod
    public void setReminderVoiceEnabled(PluginCall call) {
        Boolean enabled = call.getBoolean("enabled");

        if (enabled == null) {
            call.reject("Parametro mancante: enabled.");
            return;
        }

        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(VOICE_ENABLED_KEY, enabled).apply();
        call.resolve();
    }

    @PluginMethod
    public void getReminderVoiceEnabled(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // True when the key has never been written, so voice is ON until the user turns it off.
        boolean enabled = prefs.getBoolean(VOICE_ENABLED_KEY, true);
        JSObject result = new JSObject();
        result.put("enabled", enabled);
        call.resolve(result);
    }
}
