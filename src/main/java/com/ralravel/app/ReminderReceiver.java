/*
 * Bridges the exact alarm set by ReminderScheduler to ReminderSpeechService: each alarm broadcast
 * is copied into a service intent under the same extra keys, and the service is started as a
 * foreground service where the platform requires it.
 */
package com.ralravel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * BroadcastReceiver che riceve l'intent all'ora esatta del reminder e avvia
 * ReminderSpeechService, inoltrandogli id, testo, nome utente e, se presenti,
 * recurrence e authToken.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, ReminderSpeechService.class);
        // Without an id extra, the current time truncated to int becomes the fallback id.
        serviceIntent.putExtra("reminder_id", intent.getIntExtra("reminder_id", (int) System.currentTimeMillis()));
        serviceIntent.putExtra("reminder_text", intent.getStringExtra("reminder_text"));
        serviceIntent.putExtra("reminder_user_name", intent.getStringExtra("reminder_user_name"));
        // Optional extras are copied only when present, so the service never receives these keys
        // mapped to null.
        String recurrence = intent.getStringExtra("reminder_recurrence");
        if (recurrence != null) {
            serviceIntent.putExtra("reminder_recurrence", recurrence);
        }
        String authToken = intent.getStringExtra("auth_token");
        if (authToken != null) {
            serviceIntent.putExtra("auth_token", authToken);
        }

        // startForegroundService richiede Android 8+ (API 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
