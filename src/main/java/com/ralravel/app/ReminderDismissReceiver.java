/*
 * Removes a reminder's displayed notification when this broadcast arrives, treating the
 * reminder_id extra as the notification id.
 */
package com.ralravel.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver che cancella la notifica del reminder indicato
 * dall'extra reminder_id.
 */
public class ReminderDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields 0, so notification 0 is the one cancelled.
        int reminderId = intent.getIntExtra("reminder_id", 0);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(reminderId);
        }
    }
}
