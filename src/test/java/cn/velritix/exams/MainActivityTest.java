/*
 * Robolectric tests that check the saved daily reminder is scheduled again after its alarm is
 * lost, both on activity launch and on two boot broadcasts. Each restore test first removes the
 * scheduled alarm, then triggers the restore path and checks the single resulting alarm with
 * ReminderManagerTest's shared helper. When only the enabled flag is saved, the default time and
 * texts are expected, and when nothing is saved, no alarm is expected.
 */
package cn.velritix.exams;

import static cn.velritix.exams.ReminderManagerTest.alarms;
import static cn.velritix.exams.ReminderManagerTest.assertDailyAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchRestoresTheSavedReminder() {
        ReminderManager.setDailyReminder(context, true, 6, 45, "早起", "背题");
        alarms(context).getNextScheduledAlarm(); // removes it, as a restart of the device does

        Robolectric.buildActivity(MainActivity.class).setup();

        assertDailyAlarm(context, 6, 45, "早起", "背题");
    }

    @Test
    public void launchWithoutSavedTimeUsesDefaultsAndWithNothingSavedSchedulesNothing() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(alarms(context).getScheduledAlarms().isEmpty());

        // Only the enabled flag is written, so the hour, minute and texts must come from the
        // defaults: 20:00 and the built-in strings checked below.
        context.getSharedPreferences(ReminderManager.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", true).apply();
        Robolectric.buildActivity(MainActivity.class).setup();

        assertDailyAlarm(context, 20, 0, "🎯 国家电网备考打卡提醒", "今日刷题目标尚未完成，快来刷几道题保持连胜吧！");
    }

    @Test
    public void bootBroadcastsReachTheReceiverAndReArmWithoutNotifying() {
        // Each boot action is tried in turn, and each pass saves the reminder again and drops its
        // alarm, so the check shows that this broadcast re-armed it.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"}) {
            ReminderManager.setDailyReminder(context, true, 9, 5, "t", "m");
            alarms(context).getNextScheduledAlarm(); // the reboot drops the alarm

            context.sendBroadcast(new Intent(action));
            // Broadcasts are delivered on the main looper, so it has to be drained before the
            // receiver has run and the alarm can be checked.
            shadowOf(Looper.getMainLooper()).idle();

            assertDailyAlarm(context, 9, 5, "t", "m");
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The restore at boot must only reschedule and must post no notification, so the shadow
        // counts zero after both broadcasts.
        assertEquals(0, shadowOf(nm).size());
    }
}
