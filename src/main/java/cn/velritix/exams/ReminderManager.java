/*
 * Saves a daily reminder setting and keeps one one-shot AlarmManager alarm that broadcasts to
 * ReminderReceiver at the chosen time of day. setDailyReminder stores the choice, then either
 * schedules or cancels the alarm. restoreAlarmIfEnabled rebuilds the alarm from what was stored.
 * Scheduling and cancelling build the same PendingIntent, so a new schedule replaces the old alarm
 * and cancel removes it. The receiver must call scheduleDailyAlarm again after each firing to book
 * the next day.
 */
package cn.velritix.exams;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/**
 * 统一的闹钟管理工具类
 */
public class ReminderManager {

    /**
     * ReminderReceiver reads this preference file too; it holds the keys enabled, hour, minute,
     * title and message.
     */
    public static final String PREF_NAME = "exam_reminder_prefs";

    /**
     * 开启或关闭每日提醒
     */
    public static void setDailyReminder(Context context, boolean enabled, int hour, int minute, String title, String message) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The settings are saved before scheduling so that a reboot or the receiver's next-day
        // rescheduling sees the same time and text.
        prefs.edit()
                .putBoolean("enabled", enabled)
                .putInt("hour", hour)
                .putInt("minute", minute)
                .putString("title", title)
                .putString("message", message)
                .apply();

        if (enabled) {
            scheduleDailyAlarm(context, hour, minute, title, message);
        } else {
            cancelDailyAlarm(context);
        }
    }

    /**
     * 启动时恢复闹钟（如果之前开启了）
     */
    public static void restoreAlarmIfEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);
        if (enabled) {
            int hour = prefs.getInt("hour", 20);
            int minute = prefs.getInt("minute", 0);
            String title = prefs.getString("title", "🎯 国家电网备考打卡提醒");
            String message = prefs.getString("message", "今日刷题目标尚未完成，快来刷几道题保持连胜吧！");
            scheduleDailyAlarm(context, hour, minute, title, message);
        }
    }

    /**
     * 调度每日定闹钟
     */
    public static void scheduleDailyAlarm(Context context, int hour, int minute, String title, String message) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ReminderReceiver.ACTION_EXAM_REMINDER);
        intent.putExtra("title", title);
        intent.putExtra("message", message);

        // FLAG_UPDATE_CURRENT puts the new title and message extras into an existing matching
        // PendingIntent. Android 12 requires a mutability flag, and FLAG_IMMUTABLE exists from API
        // 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // Request code 1001, together with the same component and action, identifies this alarm.
        // Extras are not part of the match, which lets cancelDailyAlarm find it without them.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1001,
                intent,
                flags);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // 如果设定时间已经过去，设置为次日
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // For 20:00 requested at 21:30, today's 20:00 has passed, so the alarm moves to 20:00
            // tomorrow; requested at 19:00, it stays today. Equal times also roll over to the next
            // day.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        long triggerTime = calendar.getTimeInMillis();

        // 使用 setExactAndAllowWhileIdle() 能够在设备处于低电耗模式时唤醒并准时发送提醒。
        try {
            // This gives exact delivery that also works in idle mode on API 23+. If exact alarms
            // are not permitted, the SecurityException falls back to set, which may fire late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            }
        } catch (SecurityException e) {
            // 若未授予精准闹钟权限，降级到标准 set
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    /**
     * 取消每日提醒
     */
    public static void cancelDailyAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ReminderReceiver.ACTION_EXAM_REMINDER);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1001,
                intent,
                flags);
        // Only the alarm is removed; the stored preferences are left unchanged.
        am.cancel(pendingIntent);
    }
}
