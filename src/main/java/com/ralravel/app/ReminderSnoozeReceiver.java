package com.ralravel.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadcastReceiver che riceve il tap "Rimanda" dalla notifica.
 *
 * Cancella la notifica corrente e programma un nuovo alarm tra 10 minuti
 * con gli stessi dati del reminder.
 *
 * Il reminderId e gli altri dati vengono ricevuti come extras dall'intent.
 */
public class ReminderSnoozeReceiver extends BroadcastReceiver {

    private static final long SNOOZE_MILLIS = 10L * 60 * 1000; // 10 minuti

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks a missing extra, so a reminder whose id is -1 is also ignored.
        int reminderId = intent.getIntExtra("reminder_id", -1);
        String text = intent.getStringExtra("reminder_text");
        String userName = intent.getStringExtra("reminder_user_name");
        String recurrence = intent.getStringExtra("reminder_recurrence");

        // userName, recurrence and authToken may be null; only id and text are required to
        // reschedule.
        if (reminderId == -1 || text == null) {
            Log.e("LumenReminder", "Snooze ricevuto con dati mancanti, ignorato.");
            return;
        }

        // Cancella subito la notifica corrente (il bottone "Rimanda" era su quella —
        // non deve restare visibile una volta premuto)
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cleared before scheduling. If scheduling then stops at the
        // exact-alarm permission check, the reminder leaves no notification and no alarm.
        if (nm != null) {
            nm.cancel(reminderId);
        }

        // Programma il nuovo alarm tra 10 minuti — lo stesso reminderId sovrascrive
        // il precedente in-place
        long newTriggerAt = System.currentTimeMillis() + SNOOZE_MILLIS;
        String authToken = intent.getStringExtra("auth_token");
        // The same id replaces any alarm still pending for this reminder, and recurrence is passed
        // on unchanged.
        ReminderScheduler.schedule(context, reminderId, newTriggerAt, text, userName, recurrence, authToken);

        Log.d("LumenReminder", "Snooze applicato reminderId=" + reminderId + " nuovo trigger tra 10 min");
    }
}
