/*
 * Handles two kinds of broadcast. After boot, it asks ReminderManager to restore the stored alarm.
 * On the reminder action, it posts a notification and books the next day's alarm. The enabled
 * flag, the time and the fallback text come from the preference file it shares with
 * ReminderManager. sendNotification creates the channel on first use and posts, under a fixed id,
 * a notification that opens MainActivity when tapped.
 */
package cn.velritix.exams;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 闹钟广播接收器，负责接收提醒广播并展示通知，开机后恢复闹钟
 */
public class ReminderReceiver extends BroadcastReceiver {

    public static final String TAG = "ReminderReceiver";
    public static final String CHANNEL_ID = "channel_exam_daily_reminder";
    /**
     * Because the id is fixed, each reminder replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1001;
    /**
     * ReminderManager puts this action on the alarm intent, and onReceive uses it to tell
     * reminders apart from boot broadcasts.
     */
    public static final String ACTION_EXAM_REMINDER = "cn.velritix.exams.ACTION_EXAM_REMINDER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        Log.d(TAG, "onReceive action: " + action);

        // Alarms do not survive a reboot, so both boot actions reschedule from the stored
        // settings.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            ReminderManager.restoreAlarmIfEnabled(context);
            return;
        }

        if (ACTION_EXAM_REMINDER.equals(action)) {
            SharedPreferences prefs = context.getSharedPreferences(ReminderManager.PREF_NAME, Context.MODE_PRIVATE);
            // The default here is true, so a reminder with no stored flag still posts. A stored
            // false stops both the notification and the rescheduling below.
            boolean enabled = prefs.getBoolean("enabled", true);
            if (!enabled) return;

            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            // Missing or empty extras fall back to the stored text, and then to built-in defaults.
            if (title == null || title.isEmpty()) {
                title = prefs.getString("title", "🎯 国家电网备考打卡提醒");
            }
            if (message == null || message.isEmpty()) {
                message = prefs.getString("message", "今日刷题目标尚未完成，快来刷几道题保持连胜吧！");
            }

            sendNotification(context, title, message);

            // 触发后立刻为次日调度下一个精准闹钟
            int hour = prefs.getInt("hour", 20);
            int minute = prefs.getInt("minute", 0);
            // The alarm fires only once. Run right after firing at 20:00, today's 20:00 is no
            // longer in the future, so the next alarm lands at 20:00 tomorrow, carrying the
            // resolved title and message.
            ReminderManager.scheduleDailyAlarm(context, hour, minute, title, message);
        }
    }

    /**
     * 展示通知 Notification
     */
    public static void sendNotification(Context context, String title, String message) {
        if (context == null) return;

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e(TAG, "NotificationManager is null");
                return;
            }

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // API 26+ 构建通知渠道，开启高优先级响铃、震动与灯带
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ a channel's sound, vibration and lights are fixed once it is created,
                // so these settings apply only on first creation.
                NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
                if (channel == null) {
                    channel = new NotificationChannel(
                            CHANNEL_ID,
                            "每日备考提醒与打卡闹钟",
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("用于在设定时间提醒国家电网考试每日刷题与打卡计划");
                    channel.enableLights(true);
                    channel.setLightColor(Color.GREEN);
                    channel.enableVibration(true);
                    // The pattern means: wait 0 ms, vibrate 300 ms, pause 200 ms, vibrate 300 ms.
                    channel.setVibrationPattern(new long[]{0, 300, 200, 300});
                    channel.setShowBadge(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    if (soundUri != null) {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                .build();
                        channel.setSound(soundUri, audioAttributes);
                    }
                    notificationManager.createNotificationChannel(channel);
                }
            }

            // 通知点击意图：直接启动 MainActivity
            Intent targetIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP brings an
            // existing MainActivity forward and drops any activities above it.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            targetIntent.putExtra("from_reminder", true);

            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    0,
                    targetIntent,
                    pendingIntentFlags);

            // The priority, sound and vibration set on the builder govern behavior below API 26;
            // from API 26 the channel's settings apply instead.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL) // 响铃、震动、呼吸灯缺省启用
                    // 兼容 Android API < 26 设置铃声
                    .setSound(soundUri)
                    .setVibrate(new long[]{0, 300, 200, 300})
                    .setContentIntent(contentIntent);

            notificationManager.notify(NOTIFICATION_ID, builder.build());
            Log.d(TAG, "Notification posted successfully: " + title);

        } catch (Throwable t) {
            // Any failure is logged and swallowed, so onReceive still goes on to reschedule the
            // next alarm.
            Log.e(TAG, "Error posting notification: " + t.getMessage(), t);
        }
    }
}
