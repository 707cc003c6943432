/*
 * Schedules, at boot, a repeating wake-up alarm that starts the service bound to the MSSTART
 * action each day at 03:00 local time. onReceive acts only on the boot-completed broadcast. It
 * reads the interval property and the total memory for logging, gets the first trigger time from
 * getTriggerTime, and registers the alarm with a one-day period. getTriggerTime hands the current
 * time to computeCalendarTime, which puts today's date at a seconds-since-midnight offset and
 * moves to the next day if that moment has already passed.
 */
package com.coloros.oppomorningsystem;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

import java.util.Calendar;

public class BootCompleteReceiver extends BroadcastReceiver {

    static final String TAG = "oppoMorningSystemService";
    static final String MORNING_WATCH_START_ACTION = "com.oppo.android.service.MSSTART";
    private PendingIntent morningSystemStartIntent;
    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000; the L suffix makes the last
     * multiplication long, and the value is the alarm's repeat period.
     */
    static final long DEFAULT_TIME = 24 * 60 * 60 * 1000L;
    private Context context;

    /**
     * Seconds since midnight for the first trigger: 3*3600 = 10,800, which computeCalendarTime
     * splits into 03:00:00.
     */
    static final int MORNING_SYSTEM_START_TIME = 3 * 60 * 60;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // Kept in a field because getTotalMemory reads the system service through it, so it must
        // be set before that call.
        context = ctx;
        // Any other action falls through, and no alarm is scheduled.
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            Log.d(TAG, "BOOT COMPLETE BROADCAST RECEIVER11!!");
            Log.d(TAG, "set alarm to start oppoMorningSystemService at 3:00");
            AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Request code 0, flags 0: after a reboot, an equal Intent yields a matching
            // PendingIntent, so setRepeating replaces the existing alarm rather than adding a
            // second one.
            morningSystemStartIntent = PendingIntent.getService(ctx, 0, new Intent(MORNING_WATCH_START_ACTION), 0);
            // Traced: at 01:30 this returns 03:00 today; at 05:00 it returns 03:00 tomorrow.
            long startTime = getTriggerTime(System.currentTimeMillis(), MORNING_SYSTEM_START_TIME);

            int intervelTime = SystemProperties.getInt("persist.sys.intervaltime", 72);
            Log.d(TAG, "the setIntervelTime is : " + intervelTime);

            long realIntervelTime;
            long totalMem = getTotalMemory();
            Log.d(TAG, "the total mem is : " + totalMem);
            realIntervelTime = DEFAULT_TIME;
            if (intervelTime == 24) {
                Log.d(TAG, "only test for 24 hour");
                realIntervelTime = DEFAULT_TIME;
            }
            Log.d(TAG, "the realIntervelTime is : " + realIntervelTime);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, startTime, realIntervelTime, morningSystemStartIntent);//set alarm to start service every 24 hours
        }
    }

    private long getTotalMemory() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Bytes to whole megabytes by two integer divisions, e.g. 3,221,225,472 bytes gives 3072.
        long totalInMB = info.totalMem / 1024 / 1024;
        return totalInMB;
    }

	long getTriggerTime(long startTime, long standardTime) {
        Calendar calendar = Calendar.getInstance();
		long scheduledTime = computeCalendarTime(calendar, startTime, standardTime);
		return scheduledTime;
	}
	
	static long computeCalendarTime(Calendar c, long curTime, long timeSinceMidnight) {
        // use the current time as the base, moving to the next day if the time has already passed today
        c.setTimeInMillis(curTime);
		// Splits the seconds into hour, minute and second: 10,800 gives hour 3, then 0 left for
		// minute 0 and second 0.
		int hour = (int)timeSinceMidnight / 3600;
		c.set(Calendar.HOUR_OF_DAY, hour);
		timeSinceMidnight -= hour * 3600;
		int minute = (int)timeSinceMidnight / 60;
		c.set(Calendar.MINUTE, minute);
        timeSinceMidnight -= minute * 60;
        c.set(Calendar.SECOND, (int)timeSinceMidnight);
		c.set(Calendar.MILLISECOND,  0);
		long threshTime = c.getTimeInMillis();
		// Strict comparison: a curTime exactly at the target keeps today's date, and only a past
		// time moves to tomorrow.
		if (threshTime < curTime) {
			// Calendar.add carries across month and year ends, e.g. 31 January plus one day gives
			// 1 February.
			c.add(Calendar.DATE, 1);
			threshTime = c.getTimeInMillis();
		}
		return threshTime;
	}

}
