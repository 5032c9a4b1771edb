package com.ralravel.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility per schedulare e cancellare alarm esatti che triggerano il reminder vocale.
 * Usa AlarmManager.setExactAndAllowWhileIdle() per precisione anche in stato Doze;
 * su Android 12+ richiede il permesso SCHEDULE_EXACT_ALARM ("Sveglie e promemoria").
 *
 * reminderId design: usa l'id del reminder come requestCode.
 * Un solo alarm per reminder — la schedulazione precedente viene sovrascritta in-place.
 */
public class ReminderScheduler {

    /** The default address; the JVM system property reminder.server.base points the check elsewhere. */
    private static final String SERVER_BASE = "https://reminders.example";

    // reminderId (int) è il requestCode del PendingIntent — un alarm per reminder.
    // Se si riprogramma lo stesso reminder, il PendingIntent precedente viene
    // sostituito in-place da FLAG_UPDATE_CURRENT — niente doppio alarm.

    /**
     * Programma il reminder all'istante specificato.
     *
     * @param context    contesto Android (tipicamente getContext() del Plugin)
     * @param reminderId ID del reminder — usato come requestCode PendingIntent
     * @param atMillis   ora del reminder in millisecondi Unix (UTC)
     * @param text       testo da leggere ad alta voce
     * @param userName   nome utente (opzionale, può essere null) per personalizzazione TTS
     * @param recurrence "daily", "weekly", o null per reminder una-tantum
     * @param authToken  token di sessione (opzionale, può essere null)
     * @return true se l'alarm è stato programmato
     */
    public static boolean schedule(Context context, int reminderId, long atMillis, String text, String userName,
                                String recurrence, String authToken) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra("reminder_id", reminderId);
        intent.putExtra("reminder_text", text);
        intent.putExtra("reminder_user_name", userName);
        if (recurrence != null) {
            intent.putExtra("reminder_recurrence", recurrence);
        }
        if (authToken != null) {
            intent.putExtra("auth_token", authToken);
        }

        // FLAG_IMMUTABLE richiesto su Android 12+ (API 31) per i PendingIntent via AlarmManager
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // The reminder id is the requestCode, and PendingIntent matching ignores extras.
        // Rescheduling the same id therefore reuses this PendingIntent, and FLAG_UPDATE_CURRENT
        // replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminderId, intent, flags);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e("LumenReminder", "AlarmManager nullo, impossibile programmare reminderId=" + reminderId);
            return false;
        }

        // Su Android 12+ (API 31) gli alarm esatti richiedono il permesso SCHEDULE_EXACT_ALARM:
        // se manca, lo registriamo nel log e non programmiamo nulla.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            Log.e("LumenReminder", "Permesso SCHEDULE_EXACT_ALARM NON concesso — impossibile programmare reminderId=" + reminderId
                    + ". L'utente deve riattivarlo manualmente da Impostazioni > App > Lumen > Sveglie e promemoria.");
            return false;
        }

        try {
            // setExactAndAllowWhileIdle: preciso, funziona in Doze mode.
            // RTC_WAKEUP usa l'orologio di sistema, quindi atMillis (Unix UTC) va passato così com'è.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent);
            Log.d("LumenReminder", "Alarm programmato reminderId=" + reminderId + " atMillis=" + atMillis + " recurrence=" + recurrence);
            return true;
        } catch (SecurityException e) {
            // Se il permesso risulta revocato a runtime anche dopo il check sopra, lo registriamo.
            Log.e("LumenReminder", "SecurityException programmando reminderId=" + reminderId
                    + " — permesso sveglie esatte negato dal sistema: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Cancella il reminder pianificato (se esiste).
     *
     * @param context    contesto Android
     * @param reminderId ID del reminder da cancellare
     */
    public static void cancel(Context context, int reminderId) {
        // No extras are needed: the id as requestCode plus the same receiver class is enough to
        // match the PendingIntent created by schedule.
        Intent intent = new Intent(context, ReminderReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // If no alarm existed, this creates a PendingIntent only so it can be cancelled right
        // away.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminderId, intent, flags);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        // This also invalidates the PendingIntent itself, not just the alarm bound to it.
        pendingIntent.cancel();
    }

    /**
     * Calcola il prossimo timestamp Unix per un reminder ricorrente.
     *
     * @param recurrence "daily" o "weekly"
     * @param fromMillis timestamp di partenza (ora del trigger appena eseguito)
     * @return timestamp Unix ms del prossimo trigger, o -1 se il tipo non è riconosciuto
     */
    public static long nextTriggerMillis(String recurrence, long fromMillis) {
        // The offset is fixed in UTC milliseconds: 86,400,000 daily and 604,800,000 weekly. Across
        // a daylight-saving change, the local clock time of the next trigger shifts by one hour.
        if ("daily".equals(recurrence)) {
            return fromMillis + 24L * 60 * 60 * 1000;
        }
        if ("weekly".equals(recurrence)) {
            return fromMillis + 7L * 24 * 60 * 60 * 1000;
        }
        // null or any other string, including different casing, gives -1, so callers must treat a
        // negative value as no next trigger.
        return -1;
    }

    /**
     * Chiede al server, con `GET /api/reminders/:id/status` e header Bearer, se il reminder
     * è ancora attivo. Volutamente FAIL-OPEN: senza token, con risposta diversa da 200 o in
     * caso di errore (rete, timeout, ...) restituisce true. Esegue una chiamata di rete, quindi
     * va chiamato da un thread di background.
     *
     * @param reminderId ID lato server del reminder
     * @param authToken  token di sessione
     * @return true se il reminder è confermato come ancora attivo, o se la verifica fallisce
     *         per qualunque motivo
     */
    public static boolean isStillActiveOnServer(int reminderId, String authToken) {
        // Senza token non si può verificare: fail-open
        if (authToken == null) return true;

        // Kept outside the try so that finally can disconnect even when an exception is thrown
        // after opening.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(System.getProperty("reminder.server.base", SERVER_BASE) + "/api/reminders/" + reminderId + "/status");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + authToken);
            // Connect and read are each limited to 5 s. When either expires, the exception path
            // below returns true.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            int code = conn.getResponseCode();
            // Every status other than 200, including 401 and 404, counts as still active.
            if (code != 200) {
                Log.d("LumenReminder", "Verifica stato reminderId=" + reminderId + " HTTP " + code + " — fail-open, procedo comunque.");
                return true;
            }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            // Estrazione volutamente minima — niente dipendenza JSON aggiunta per leggere
            // un solo booleano da una risposta {"active":true|false,...}.
            boolean active = sb.toString().contains("\"active\":true");
            Log.d("LumenReminder", "Verifica stato reminderId=" + reminderId + " active=" + active);
            return active;
        } catch (Exception e) {
            Log.w("LumenReminder", "Verifica stato reminderId=" + reminderId + " fallita (" + e.getMessage() + ") — fail-open, procedo comunque.");
            return true;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
