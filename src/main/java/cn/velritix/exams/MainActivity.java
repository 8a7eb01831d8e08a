/*
 * Launching the activity re-arms the daily reminder alarm from the saved settings, and schedules
 * none when nothing is saved.
 */
package cn.velritix.exams;

import android.app.Activity;
import android.os.Bundle;

/**
 * 应用入口，启动时恢复每日提醒闹钟
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReminderManager.restoreAlarmIfEnabled(this);
    }
}
