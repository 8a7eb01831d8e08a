/*
 * Robolectric tests for ReminderManager.setDailyReminder cover what it writes to SharedPreferences
 * and which alarm it leaves in the shadow AlarmManager. The static helpers alarms and
 * assertDailyAlarm are shared with the other test classes. assertDailyAlarm requires exactly one
 * alarm that fires within the next day at the wanted minute with zero seconds, and whose
 * PendingIntent broadcasts ReminderReceiver's action with the title and message extras. A custom
 * shadow makes exact alarms throw so the fallback path can be exercised.
 */
package cn.velritix.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderManagerTest {

    /** An AlarmManager that refuses exact alarms, as Android does without the permission. */
    @Implements(AlarmManager.class)
    public static class ShadowExactRefused extends ShadowAlarmManager {
        @Implementation
        @Override
        protected void setExactAndAllowWhileIdle(int type, long triggerAtTime, PendingIntent operation) {
            // Throwing here forces setDailyReminder off the exact, idle-permitted path, so the
            // alarm it records instead reports isAllowWhileIdle as false.
            throw new SecurityException("exact alarms not allowed");
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the Robolectric shadow of the context's AlarmManager, through which tests read the
     * schedule and take alarms off it.
     */
    static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Asserts the single alarm left: the reminder broadcast at the next hour:minute. */
    static ScheduledAlarm assertDailyAlarm(Context context, int hour, int minute, String title, String message) {
        List<ScheduledAlarm> scheduled = alarms(context).getScheduledAlarms();
        // Exactly one alarm must exist, so a repeated setDailyReminder has to replace the earlier
        // alarm rather than add a second one.
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long now = System.currentTimeMillis();
        // Together with the next check, the trigger must lie after now and at most one day ahead,
        // so a time already past today must land tomorrow and not two days on.
        assertTrue(alarm.getTriggerAtMs() > now);
        assertTrue(alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        // Seconds and milliseconds must be cleared; if they were carried over from the current
        // time, 21:15 could fire at 21:15:37.
        assertEquals(0, at.get(Calendar.SECOND));
        assertEquals(0, at.get(Calendar.MILLISECOND));
        // The saved Intent is the one the PendingIntent was built from, which lets its target,
        // action and extras be read back.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(ReminderReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(ReminderReceiver.ACTION_EXAM_REMINDER, intent.getAction());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(message, intent.getStringExtra("message"));
        return alarm;
    }

    @Test
    public void turningOnSavesSettingsAndSchedulesOneExactAlarm() {
        ReminderManager.setDailyReminder(context, true, 7, 30, "早", "刷题");
        // The second call must overwrite every saved field, and assertDailyAlarm's one-alarm check
        // confirms that the 07:30 alarm is gone.
        ReminderManager.setDailyReminder(context, true, 21, 15, "晚", "打卡");

        SharedPreferences prefs = context.getSharedPreferences(ReminderManager.PREF_NAME, Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals(21, prefs.getInt("hour", -1));
        assertEquals(15, prefs.getInt("minute", -1));
        assertEquals("晚", prefs.getString("title", null));
        assertEquals("打卡", prefs.getString("message", null));
        // isAllowWhileIdle being true shows the exact alarm call succeeded, unlike the refused
        // case below.
        assertTrue(assertDailyAlarm(context, 21, 15, "晚", "打卡").isAllowWhileIdle());
    }

    @Test
    public void timeAlreadyPastRollsToTomorrow() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        ReminderManager.setDailyReminder(context, true, hour, minute, "t", "m");

        ScheduledAlarm alarm = assertDailyAlarm(context, hour, minute, "t", "m");
        // Example: at 14:05:30 the target is 14:05:00 today, which has already passed, so the
        // alarm goes to 14:05:00 tomorrow, about 23h59m ahead and so more than 23 hours away.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - AlarmManager.INTERVAL_HOUR);
    }

    @Test
    @Config(shadows = ShadowExactRefused.class)
    public void refusedExactAlarmFallsBackToSet() {
        ReminderManager.setDailyReminder(context, true, 8, 0, "t", "m");

        assertFalse(assertDailyAlarm(context, 8, 0, "t", "m").isAllowWhileIdle());
    }

    @Test
    public void turningOffSavesDisabledAndCancelsTheAlarm() {
        ReminderManager.setDailyReminder(context, true, 8, 0, "t", "m");
        ReminderManager.setDailyReminder(context, false, 8, 0, "t", "m");

        SharedPreferences prefs = context.getSharedPreferences(ReminderManager.PREF_NAME, Context.MODE_PRIVATE);
        // The default passed here is true, so reading false proves that false was actually
        // written.
        assertFalse(prefs.getBoolean("enabled", true));
        // Turning the reminder off must also cancel the pending alarm, not just store the flag.
        assertTrue(alarms(context).getScheduledAlarms().isEmpty());
    }
}
