/*
 * Reads a reminder aloud through the device's text-to-speech engine and then leaves a notification
 * with "Fatto ✓" and "Tra 10 min" actions. onStartCommand saves the reminder's data in fields and
 * enters the foreground. When an auth token is present, it first asks ReminderScheduler whether
 * the reminder is still active on the server. proceedWithReminder then either posts the final
 * notification straight away (voice disabled) or creates the TTS engine and arms a 6-second
 * timeout. Whichever path finishes first sets speechHandled so the other backs off. Every path
 * ends in stopSelfSafely or stopSelfSafelySkipRenotify, which release the wake lock, reschedule
 * recurring reminders and detach the notification before stopping.
 */
package com.ralravel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

/**
 * Legge ad alta voce il testo del promemoria usando il TTS del dispositivo, e poi
 * pubblica una notifica con le azioni "Fatto" e "Tra 10 min".
 *
 * Resta un Foreground Service solo durante la lettura vocale; al termine la
 * notifica viene staccata dal servizio e ripubblicata come notifica indipendente.
 */
public class ReminderSpeechService extends Service {

    /**
     * Used both when creating the channel and when building every notification, so the
     * notifications land on the channel configured in createChannelIfNeeded.
     */
    private static final String CHANNEL_ID = "lumen_reminders_v2";

    private TextToSpeech tts;
    private PowerManager.WakeLock wakeLock;

    /**
     * Data of the reminder being handled now, overwritten by each onStartCommand.
     * buildNotification and rescheduleIfRecurring read these fields rather than parameters, so a
     * newer start changes what later snooze intents and reschedules carry. The value -1 means no
     * reminder has been received yet.
     */
    private int currentReminderId = -1;
    private String currentReminderText = null;
    private String currentReminderUserName = null;
    private String currentReminderRecurrence = null;
    private String currentReminderToken = null;

    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable ttsTimeoutRunnable = null;
    /**
     * Set by whichever of onInit, onDone, onError or the timeout runnable acts first, so the
     * others skip posting and stopping a second time.
     */
    private boolean speechHandled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        createChannelIfNeeded();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a "reminder_id" extra, the current time in milliseconds cast to int is used as
        // the id. The cast keeps only the low 32 bits, so the id can be negative.
        int reminderId = intent.getIntExtra("reminder_id", (int) System.currentTimeMillis());
        String text = intent.getStringExtra("reminder_text");
        if (text == null) text = "Hai un promemoria.";
        String userName = intent.getStringExtra("reminder_user_name");
        if (userName == null || userName.isEmpty()) userName = "Ciao";
        String recurrence = intent.getStringExtra("reminder_recurrence");

        currentReminderId = reminderId;
        currentReminderText = text;
        currentReminderUserName = userName;
        currentReminderRecurrence = recurrence;
        currentReminderToken = intent.getStringExtra("auth_token");

        // A placeholder without action buttons (postSpeech false). The later notify() calls use
        // the same id and replace it.
        Notification mainNotification = buildNotification(reminderId, "Lumen", "Promemoria in arrivo...", false);
        // From Android 14 a foreground service must pass a type to startForeground. Media playback
        // is chosen here because the service plays speech.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(reminderId, mainNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(reminderId, mainNotification);
        }

        // Controlla che il promemoria esista ancora sul backend prima di suonare,
        // così non vengono emesse voci/notifiche per promemoria già cancellati.
        if (currentReminderToken != null) {
            // text and userName are reassigned above, so they are not effectively final and need
            // final copies to be captured by the lambda. reminderId and recurrence are never
            // reassigned and are captured directly.
            final String tokenForCheck = currentReminderToken;
            final String lambdaText = text;
            final String lambdaUserName = userName;
            // The server check runs on a new thread, so the main thread, which runs
            // onStartCommand, is not blocked while it waits.
            new Thread(() -> {
                boolean stillActive = ReminderScheduler.isStillActiveOnServer(reminderId, tokenForCheck);
                if (!stillActive) {
                    android.util.Log.d("LumenReminder", "reminderId=" + reminderId + " risulta cancellato sul server, interrompo senza suonare.");
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        // Removes the placeholder notification posted above under the same id
                        // before the service stops.
                        notificationManager.cancel(reminderId);
                    }
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    return;
                }
                // Switches back to the main looper, so proceedWithReminder and the timeout it
                // posts run on the same thread as the no-token path.
                timeoutHandler.post(() -> proceedWithReminder(reminderId, lambdaText, lambdaUserName, recurrence));
            }).start();
        } else {
            proceedWithReminder(reminderId, text, userName, recurrence);
        }

        // If the process is killed, the system does not restart the service, so onStartCommand
        // never runs again without this reminder's intent.
        return START_NOT_STICKY;
    }

    private void proceedWithReminder(int reminderId, String text, String userName, String recurrence) {
        // A reminder that arrives while an earlier one still runs gets its own speech attempt.
        speechHandled = false;
        // Mantiene un WakeLock parziale per emettere la voce anche a schermo spento.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Lumen:ReminderWakeLock");
        // The 30-second timeout releases the lock automatically even if no stop path runs, and is
        // well beyond the 6-second TTS timeout.
        wakeLock.acquire(30_000);

        // The preference defaults to true, so speech is on until the setting is saved as false.
        boolean voiceEnabled = getSharedPreferences("lumen_reminder_prefs", MODE_PRIVATE)
                .getBoolean("voice_enabled", true);
        android.util.Log.d("LumenReminder", "Voce promemoria abilitata: " + voiceEnabled);

        if (!voiceEnabled) {
            // L'utente ha disattivato la voce nelle impostazioni: aggiorna la notifica
            // senza mai creare l'oggetto TextToSpeech, quindi nessuna voce verrà emessa.
            speechHandled = true;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                try {
                    notificationManager.notify(reminderId, buildNotification(reminderId, "Lumen", text, true));
                } catch (Exception e) {
                    android.util.Log.e("LumenReminder", "notify() (voce disattivata) ha lanciato un'eccezione: " + e.getMessage(), e);
                }
            }
            stopSelfSafelySkipRenotify();
            return;
        }

        // La lettura audio avviene sullo stream delle notifiche.
        if (tts != null) {
            // A previous engine left over from an earlier reminder is stopped and released before
            // its field is replaced.
            tts.stop();
            tts.shutdown();
        }
        tts = new TextToSpeech(this, status -> {
            android.util.Log.d("LumenReminder", "TTS onInit status: " + status + " (SUCCESS=0)");

            // onInit can arrive after the timeout runnable has already posted the notification and
            // stopped the service. In that case speaking now would be too late.
            if (speechHandled) {
                android.util.Log.d("LumenReminder", "onInit arrivato dopo il timeout, ignorato.");
                return;
            }

            if (status == TextToSpeech.SUCCESS) {
                // The language result is only logged. speak() is still attempted when Italian data
                // is missing or unsupported.
                int langResult = tts.setLanguage(new Locale("it", "IT"));
                android.util.Log.d("LumenReminder", "TTS setLanguage risultato: " + langResult + " (LANG_AVAILABLE=0, LANG_MISSING_DATA=-1, LANG_NOT_SUPPORTED=-2)");

                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        android.util.Log.d("LumenReminder", "TTS onStart: " + utteranceId);
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        android.util.Log.d("LumenReminder", "TTS onDone: " + utteranceId);
                        speechHandled = true;
                        cancelTtsTimeout();
                        stopSelfSafely();
                    }

                    @Override
                    public void onError(String utteranceId) {
                        android.util.Log.e("LumenReminder", "TTS onError: " + utteranceId);
                        speechHandled = true;
                        cancelTtsTimeout();
                        stopSelfSafely();
                    }
                });

                Bundle params = new Bundle();
                // Routes the speech through the notification volume stream rather than the media
                // stream.
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_NOTIFICATION);

                // Formato: nome + virgola + testo.
                String speechText = userName + ", " + text;
                // QUEUE_FLUSH discards anything still queued on this engine. With reminderId 42
                // the utterance id is "lumen_reminder_42", and it is passed back to the progress
                // callbacks.
                int speakResult = tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, params, "lumen_reminder_" + reminderId);
                android.util.Log.d("LumenReminder", "TTS speak() risultato: " + speakResult + " (SUCCESS=0, ERROR=-1)");

                // Mostra sempre la notifica reale, indipendentemente dall'esito di speak().
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The final notification is posted right after speak() is queued, not after
                // onDone, so the actions appear while the text is still being read.
                android.util.Log.d("LumenReminder", "Provo a mostrare la notifica finale, reminderId=" + reminderId + " nm null? " + (notificationManager == null));
                if (notificationManager != null) {
                    try {
                        notificationManager.notify(reminderId, buildNotification(reminderId, "Lumen", text, true));
                        android.util.Log.d("LumenReminder", "notify() chiamata SENZA eccezioni per reminderId=" + reminderId);
                    } catch (Exception e) {
                        android.util.Log.e("LumenReminder", "notify() ha lanciato un'eccezione: " + e.getMessage(), e);
                    }
                }
                // The service is stopped here only when speak() failed, as then neither onDone nor
                // onError follows; else stopping waits for them, which also release the wake lock
                // and reschedule.
                speechHandled = true;
                cancelTtsTimeout();
                if (speakResult != TextToSpeech.SUCCESS) {
                    stopSelfSafely();
                }
            } else {
                android.util.Log.e("LumenReminder", "TTS init FALLITA, status: " + status);
                speechHandled = true;
                cancelTtsTimeout();
                // A failed init posts no final notification here. stopSelfSafely still
                // re-publishes one with the actions, because currentReminderId is set.
                stopSelfSafely();
            }
        });

        // Rete di sicurezza: se onInit non arriva entro 6 secondi, mostra comunque
        // la notifica reale con il testo corretto (senza voce).
        ttsTimeoutRunnable = () -> {
            if (!speechHandled) {
                android.util.Log.e("LumenReminder", "Timeout: TTS onInit non è mai arrivato per reminderId=" + reminderId + ", forzo la notifica reale senza voce.");
                speechHandled = true;
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    try {
                        notificationManager.notify(reminderId, buildNotification(reminderId, "Lumen", text, true));
                    } catch (Exception e) {
                        android.util.Log.e("LumenReminder", "notify() (timeout TTS) ha lanciato un'eccezione: " + e.getMessage(), e);
                    }
                }
                stopSelfSafely();
            }
        };
        // The delay starts when the engine is created, so it covers only the wait for onInit. Once
        // onInit runs it cancels the timeout, and speech length is not limited.
        timeoutHandler.postDelayed(ttsTimeoutRunnable, 6000);
    }

    /**
     * Setting the field to null makes repeated calls harmless. This matters because onInit,
     * onDone, onError, stopSelfSafelySkipRenotify and onDestroy may each call it.
     */
    private void cancelTtsTimeout() {
        if (ttsTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(ttsTimeoutRunnable);
            ttsTimeoutRunnable = null;
        }
    }

    /**
     * postSpeech false gives the plain placeholder used while entering the foreground. true adds
     * the dismiss and snooze actions, whose intents carry the current* fields.
     */
    private Notification buildNotification(int reminderId, String title, String text, boolean postSpeech) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // snooze for the same request code carries the newest data. Android 12 and later require
        // an explicit mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        Intent dismissIntent = new Intent(this, ReminderDismissReceiver.class);
        dismissIntent.putExtra("reminder_id", reminderId);

        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(
                this, reminderId, dismissIntent, flags);

        Intent snoozeIntent = new Intent(this, ReminderSnoozeReceiver.class);
        snoozeIntent.putExtra("reminder_id", reminderId);
        snoozeIntent.putExtra("reminder_text", currentReminderText);
        snoozeIntent.putExtra("reminder_user_name", currentReminderUserName);
        if (currentReminderRecurrence != null) {
            snoozeIntent.putExtra("reminder_recurrence", currentReminderRecurrence);
        }
        if (currentReminderToken != null) {
            snoozeIntent.putExtra("auth_token", currentReminderToken);
        }

        // A request code separate from the dismiss one. For reminderId 7, dismiss uses 7 and
        // snooze uses 72.
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(
                this, reminderId * 10 + 2, snoozeIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(false)
                .setOngoing(false);

        if (postSpeech) {
            // Icon 0 means the actions carry no icon, only their labels.
            builder.addAction(0, "Fatto ✓", dismissPendingIntent);
            builder.addAction(0, "Tra 10 min", snoozePendingIntent);
        }

        return builder.build();
    }

    private void createChannelIfNeeded() {
        // Channels exist only from Android 8. On older versions the builder's channel id is
        // ignored and the priority set in buildNotification applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Promemoria Lumen",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Promemoria letti a voce da Lumen");
            android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build();
            channel.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
            if (manager != null) {
                manager.createNotificationChannel(channel);
                // Read back after creation only to log the importance the system actually holds
                // for the channel.
                NotificationChannel verified = manager.getNotificationChannel(CHANNEL_ID);
                android.util.Log.d("LumenReminder", "Canale creato/verificato: id=" + CHANNEL_ID + " importance=" + (verified != null ? verified.getImportance() : "NULL — canale non trovato dopo la creazione!"));
            } else {
                android.util.Log.e("LumenReminder", "NotificationManager è null, impossibile creare il canale");
            }
        }
    }

    /**
     * nextTriggerMillis returning 0 or less means no further occurrence. Nothing is scheduled
     * before onStartCommand has filled in an id and text.
     */
    private void rescheduleIfRecurring() {
        long nextMillis = ReminderScheduler.nextTriggerMillis(currentReminderRecurrence, System.currentTimeMillis());
        if (nextMillis > 0 && currentReminderId != -1 && currentReminderText != null) {
            ReminderScheduler.schedule(this, currentReminderId, nextMillis, currentReminderText, currentReminderUserName, currentReminderRecurrence, currentReminderToken);
            android.util.Log.d("LumenReminder", "Promemoria ricorrente (" + currentReminderRecurrence + ") ri-programmato, prossimo trigger: " + nextMillis);
        }
    }

    /**
     * Releases resources before stopping. The reminder is rescheduled before stopSelf so a
     * recurring reminder is queued even though the service ends.
     */
    private void stopSelfSafely() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        rescheduleIfRecurring();
        // Ferma il Foreground Service ma lascia la notifica visibile, così il tasto
        // "Fatto" resta valido anche dopo che l'audio ha terminato di leggere.
        stopForeground(STOP_FOREGROUND_DETACH);
        if (currentReminderId != -1) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                try {
                    nm.notify(currentReminderId, buildNotification(currentReminderId, "Lumen", currentReminderText, true));
                    android.util.Log.d("LumenReminder", "Notifica ri-pubblicata come indipendente prima di fermare il servizio");
                } catch (Exception e) {
                    android.util.Log.e("LumenReminder", "Errore ripubblicando la notifica indipendente: " + e.getMessage(), e);
                }
            }
        }
        stopSelf();
    }

    /**
     * Versione usata quando la voce è disattivata nelle impostazioni: la notifica
     * reale è già stata pubblicata, quindi ferma il Foreground Service lasciandola
     * visibile, senza ripubblicarla.
     */
    private void stopSelfSafelySkipRenotify() {
        cancelTtsTimeout();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        rescheduleIfRecurring();
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Runs cleanup again for any path that reaches destruction without going through the stop
        // helpers. The isHeld check prevents releasing a lock twice.
        cancelTtsTimeout();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
