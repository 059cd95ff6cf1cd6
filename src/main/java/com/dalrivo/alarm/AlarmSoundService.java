/*
 * Plays the alarm or wake-check sound in a foreground service. Each start intent carries the
 * session id, and for a wake check its check number, under the extras that AlarmScheduler names.
 * The service shows a notification whose full-screen and content intents open the ring screen or
 * the wake-check screen for that session, because the system may defer a screen started by a
 * receiver to this notification. One AlarmTonePlayer plays the saved tone; a new start replaces
 * the sound, and stop ends the service, the sound and the notification together.
 */
package com.dalrivo.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

public class AlarmSoundService extends Service {
    private static final String CHANNEL_ID = "alarm_sound";
    private static final int NOTIFICATION_ID = 1;

    private final AlarmTonePlayer player = new AlarmTonePlayer();

    public static void startAlarm(Context context, long sessionId) {
        context.startForegroundService(new Intent(context, AlarmSoundService.class)
                .putExtra(AlarmScheduler.EXTRA_SESSION_ID, sessionId));
    }

    public static void startWakeCheck(Context context, long sessionId, int checkNumber) {
        context.startForegroundService(new Intent(context, AlarmSoundService.class)
                .putExtra(AlarmScheduler.EXTRA_SESSION_ID, sessionId)
                .putExtra(AlarmScheduler.EXTRA_CHECK_NUMBER, checkNumber));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AlarmSoundService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A restart without an intent has no session to ring for.
            stopSelf();
            return START_NOT_STICKY;
        }
        long sessionId = intent.getLongExtra(AlarmScheduler.EXTRA_SESSION_ID, 0L);
        boolean wakeCheck = intent.hasExtra(AlarmScheduler.EXTRA_CHECK_NUMBER);
        Intent screen = wakeCheck
                ? new Intent(this, WakeCheckActivity.class).putExtra(
                        AlarmScheduler.EXTRA_CHECK_NUMBER,
                        intent.getIntExtra(AlarmScheduler.EXTRA_CHECK_NUMBER, 0))
                : new Intent(this, AlarmRingActivity.class);
        screen.putExtra(AlarmScheduler.EXTRA_SESSION_ID, sessionId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openScreen = PendingIntent.getActivity(this, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(wakeCheck ? R.string.wake_check_title : R.string.sound_title))
                .setContentText(getString(wakeCheck ? R.string.wake_check_body : R.string.sound_body))
                .setCategory(Notification.CATEGORY_ALARM)
                .setOngoing(true)
                .setContentIntent(openScreen)
                .setFullScreenIntent(openScreen, true)
                .build();
        startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);

        player.play(this, AlarmConfig.getTone(this));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        player.stop();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
