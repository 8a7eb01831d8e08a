/*
 * Robolectric tests for ReminderReceiver as driven by the alarm that ReminderManager schedules.
 * Each test takes the alarm off the shadow schedule and sends its PendingIntent, as the system
 * would at trigger time. It then checks the posted notification and whether a new alarm for the
 * next day took the place of the fired one. The cases covered are a normal firing, a firing with
 * empty extras, and a firing after the reminder was switched off.
 */
package cn.velritix.exams;

import static cn.velritix.exams.ReminderManagerTest.alarms;
import static cn.velritix.exams.ReminderManagerTest.assertDailyAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Fires an alarm taken off the schedule, as the system does: sends its broadcast. */
    private void fire(ScheduledAlarm alarm) throws Exception {
        // The alarm is already off the schedule when sent, so any alarm found afterwards was set
        // by the receiver.
        alarm.operation.send();
        // Sending only queues the broadcast, so idling the main looper runs the receiver before
        // the test inspects anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firingPostsTheNotificationAndReArmsForTomorrow() throws Exception {
        // The alarm fires at its own time, so the current hour and minute stand in for it.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        ReminderManager.setDailyReminder(context, true, hour, minute, "打卡", "刷题");

        // getNextScheduledAlarm removes the alarm from the shadow schedule as it returns it.
        fire(alarms(context).getNextScheduledAlarm());

        Notification n = shadowOf(notifications).getNotification(ReminderReceiver.NOTIFICATION_ID);
        assertEquals(ReminderReceiver.CHANNEL_ID, n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel(ReminderReceiver.CHANNEL_ID).getImportance());
        assertEquals("打卡", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("刷题", n.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is matched by its full resource name, because the raw resource id alone
        // would not say which drawable was used.
        assertEquals("cn.velritix.exams:drawable/ic_stat_notification",
                context.getResources().getResourceName(n.getSmallIcon().getResId()));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("from_reminder", false));

        ScheduledAlarm next = assertDailyAlarm(context, hour, minute, "打卡", "刷题");
        // A trigger more than 23 hours ahead proves the re-arm went to tomorrow rather than the
        // minute that just fired.
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - AlarmManager.INTERVAL_HOUR);
    }

    @Test
    public void emptyExtrasFallBackToTheSavedTexts() throws Exception {
        ReminderManager.setDailyReminder(context, true, 10, 20, "保存的标题", "保存的内容");
        // Scheduling directly with empty strings leaves the saved texts unchanged while the
        // alarm's intent carries empty extras.
        ReminderManager.scheduleDailyAlarm(context, 10, 20, "", "");

        fire(alarms(context).getNextScheduledAlarm());

        Notification n = shadowOf(notifications).getNotification(ReminderReceiver.NOTIFICATION_ID);
        assertEquals("保存的标题", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("保存的内容", n.extras.getString(Notification.EXTRA_TEXT));
        // The re-armed alarm must carry the saved texts as well, not the empty extras it was fired
        // with.
        assertDailyAlarm(context, 10, 20, "保存的标题", "保存的内容");
    }

    @Test
    public void turnedOffPostsNothingAndReArmsNothing() throws Exception {
        ReminderManager.setDailyReminder(context, true, 10, 20, "t", "m");
        // The PendingIntent is kept before switching off, because turning the reminder off cancels
        // it from the schedule.
        ScheduledAlarm alarm = alarms(context).getNextScheduledAlarm();
        ReminderManager.setDailyReminder(context, false, 10, 20, "t", "m");

        // Firing the stale alarm models one the system had already delivered, so the receiver must
        // consult the saved enabled flag itself.
        fire(alarm);

        assertNull(shadowOf(notifications).getNotification(ReminderReceiver.NOTIFICATION_ID));
        // Nothing is re-armed either, so a disabled reminder stays off after one late firing.
        assertTrue(alarms(context).getScheduledAlarms().isEmpty());
    }
}
