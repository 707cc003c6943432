/*
 * An Android service that, when started with a non-null intent, holds a 30-second partial wake
 * lock and then decides whether to clear running processes. It goes ahead only if the device has
 * been up long enough (a configurable number of hours) and the wall clock is between 2:58 and
 * 5:32. If a call is active or the screen is on, it sets an alarm 30 minutes later and stops.
 * Otherwise it force-kills the listed persistent processes on a background thread, waits one
 * second, then creates OppoClearRunningApp and calls CleanAllRunningApps, keeping that instance so
 * onDestroy can release it.
 */
package com.coloros.oppomorningsystem;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.OppoActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

public class oppoMorningSystemService extends Service{
	Context mcontext;
	static final String TAG = "oppoMorningSystemService";
	/**
	 * Held in seconds but compared against elapsedRealtime in milliseconds, so it is multiplied by
	 * 1000 at the check.
	 */
	static final long MINIMUM_BOOT_TIME = 12*60*60L;     //second, clean the memory only after 12 hours since boot
	/**
	 * Seconds since midnight: (2*60+58)*60 = 10680.
	 */
	static final int MORNING_SYSTEM_CHECK_TIME= (2*60 + 58)*(60);  //2:58am
	/**
	 * (5*60+32)*60 = 19920 seconds since midnight.
	 */
	static final int MORNING_SYSTEM_END_TIME = (5*60 + 32)*(60);  //5:32am
	static final int INTERVAL_TRIGGER_TIME = 30*60;    //30min
	static final String MORNING_WATCH_START_ACTION="com.oppo.android.service.MSSTART";
    
	static final String MORNING_WATCH_DELAY_ACTION="com.oppo.android.service.DELAYSTART";
	PendingIntent mMorningSystemStartIntent;
    PendingIntent mMorningSystemDelayIntent;
	AlarmManager mAlarm;
	PowerManager pm;
	OppoClearRunningApp oca;
	
	@Override
	public void onCreate() {
		Log.d(TAG, "oppoMorningSystemService.onCreate");
		mcontext = getApplicationContext();
		mAlarm = (AlarmManager)getSystemService(ALARM_SERVICE);
		pm = (PowerManager)getSystemService(POWER_SERVICE);
		// onCreate must run before onStartCommand, because it sets mAlarm, pm and both pending
		// intents. Both use request code 0, but their different actions make them separate
		// PendingIntents.
		mMorningSystemStartIntent = PendingIntent.getService(mcontext, 0, new Intent(MORNING_WATCH_START_ACTION), 0);
		mMorningSystemDelayIntent = PendingIntent.getService(mcontext, 0, new Intent(MORNING_WATCH_DELAY_ACTION), 0);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (oca != null) {
			oca.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"onStartCommand!!!!");
		// With a null intent the service returns without a wake lock or any cleaning.
		if(intent == null){
			Log.e(TAG, "onStartCommand intent == null");
			return super.onStartCommand(intent, flags, startId);
		} else{
			// The timed acquire releases itself after 30 s, so no explicit release follows. That
			// time covers the one-second sleep and the cleaning calls.
			pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG).acquire(30*1000);// 30S to release
			prepareKillPorcesses();
			return super.onStartCommand(intent, flags, startId);
		}	
	}

	private void prepareKillPorcesses(){
		Log.d(TAG, "Prepare to kill process command!!");
		long realBootTime = SystemClock.elapsedRealtime();
		long bootTime = MINIMUM_BOOT_TIME;
		
		//get user set time
		int setBootTime=SystemProperties.getInt("persist.sys.boottime", 12);
		// Only 1 to 11 hours override the default. Zero, negatives and 12 or more keep 12 hours.
		// For example, 6 gives 21600 s, which is compared with 21,600,000 ms of uptime.
		if(setBootTime > 0 && setBootTime <12){
			bootTime = setBootTime *60*60;
			Log.d(TAG, "boot time is user set :" + setBootTime);
		} else{
			Log.d(TAG,"boot time is default 12 hours");
		}
		
		if(realBootTime < bootTime*1000){
			Log.d(TAG, ",the minimum time 12 hours since boot,so return");
			return;
		}
		
		// if idle and correct Time, if device is on the TimeSet, kill all the running application, 
		//otherwise delay 30 minutes, and calculate the memory to be cleaned
		if(!isCorrectTime()){
			Log.d(TAG, "Time is not is 3:00 to 5:30,so return");
			return;
		}

		//check the phone and screen idle or not
		if(!isPhoneIdle()||isScreenOn()){
			Log.d(TAG, "Delay 30 minutes since phone busy and screen on");
			//add a delay starter
			long nextTriggerTime = System.currentTimeMillis() + INTERVAL_TRIGGER_TIME*1000;
			mAlarm.set(AlarmManager.RTC_WAKEUP, nextTriggerTime, mMorningSystemDelayIntent);
			return ;
		}
		
		long curAvai = getAvaiMemory();
		Log.d(TAG, "before clear the mem is: " + curAvai);

		new Thread(){
			@Override
			public void run() {
				synchronized (this) {
					startKillPersistentProcesses();
				}
			}
		}.start();
		// The persistent kills run on the new thread while this one sleeps 1 s before normal
		// cleaning begins.
		try{
			Thread.sleep(1000);
		} catch(InterruptedException e){
			e.printStackTrace();
		}
		
		Log.d(TAG, "Start killing normal processes");
		// oca is kept in a field so onDestroy can call its onDestroy.
		oca = new OppoClearRunningApp(mcontext);
		oca.CleanAllRunningApps();
	}
	
    private static String[] PERSISTENT_APP_KILLED={
         "com.android.systemui",
	};
	
	private void startKillPersistentProcesses(){
		ActivityManager mam = (ActivityManager)mcontext.getSystemService(Context.ACTIVITY_SERVICE);
		
		/* get all processes */
		List<ActivityManager.RunningAppProcessInfo> rAppPList = mam.getRunningAppProcesses();
        /* get the number of process*/
        int rapiSize = (rAppPList != null ? rAppPList.size() : 0);
        
        /* get every process */
        for (int i = 0; i < rapiSize; i++) {
            ActivityManager.RunningAppProcessInfo rAppPInfo = rAppPList.get(i);          
    		if(isKilledProcess(rAppPInfo.processName)){
    			Log.i(TAG," kill process.." + rAppPInfo.processName);
        		try{
        			OppoActivityManager oAm = new OppoActivityManager(); 
        			oAm.killPidForce(rAppPInfo.pid);
        		} catch(Exception e){
        			Log.e(TAG, "kill persistent processes exception");
        		}
    		}
        }
	}
	
	private boolean isKilledProcess(String processName){
		boolean retval = false;
		// Process names must match an entry exactly.
		for (String sName: oppoMorningSystemService.PERSISTENT_APP_KILLED) {
			if(processName.equals(sName)){
				retval = true;
				break;
			}
		}
		return retval;
	}
	
	long getTriggerTime(long curTime, long secondsSinceMidnight) {
        Calendar c = Calendar.getInstance();
        
        long nextWouldBeTime = computeCalendarTime(c, curTime, secondsSinceMidnight);
        return nextWouldBeTime;
    }
	
	/**
	 * Sets the clock fields of curTime's day to the given offset and moves to the next day if that
	 * moment has passed. For example, 10680 gives hour 2, a remainder of 3480, minute 58 and
	 * second 0. At 4:00 curTime, 2:58 today is past, so the result is 2:58 tomorrow.
	 */
	static long computeCalendarTime(Calendar c, long curTime,
			long secondsSinceMidnight) {
		c.setTimeInMillis(curTime);

		// figure out the next time we want to wake up
		int fieldValue = (int) secondsSinceMidnight / 3600;
		c.set(Calendar.HOUR_OF_DAY, fieldValue);
		long remainder = secondsSinceMidnight - (fieldValue * 3600);
		fieldValue = (int) remainder / 60;
		c.set(Calendar.MINUTE, fieldValue);
		c.set(Calendar.SECOND, (int) remainder - (fieldValue * 60));
		c.set(Calendar.MILLISECOND, 0);

		long newTime = c.getTimeInMillis();
		if (newTime < curTime) {
			// since the time we calculated has already passed, advance a day
			c.add(Calendar.DATE, 1);
			newTime = c.getTimeInMillis();
		}
		return newTime;
	}
	
	private final boolean isPhoneIdle(){
		final TelephonyManager tpm = (TelephonyManager)
	            getSystemService(Context.TELEPHONY_SERVICE);
		return tpm.getCallState()==TelephonyManager.CALL_STATE_IDLE;
	}
	
	private final boolean isScreenOn(){
		return pm.isScreenOn();
	}

	/**
	 * Both bounds are built on the current day, so the window never crosses midnight. The strict
	 * comparisons exclude exactly 2:58:00.000 and 5:32:00.000.
	 */
	private final boolean isCorrectTime(){
		boolean retVal = false;
		
		// whole hours of the start and end time, in minutes
		int startHourMinutes = 2*60;
		int endHourMinutes = 5*60;
        // first get current time, we need check current time is not match
		long curTime = System.currentTimeMillis();
		Calendar cs = Calendar.getInstance();
		cs.setTimeInMillis(curTime);
		
		// figure out the start time 2:58
		int fieldValue = MORNING_SYSTEM_CHECK_TIME / 3600;
		cs.set(Calendar.HOUR_OF_DAY, fieldValue);
		// Whole-hour seconds are subtracted to get the minutes: (10680 - 7200)/60 = 58.
		fieldValue = (MORNING_SYSTEM_CHECK_TIME - startHourMinutes*60) / 60;
		cs.set(Calendar.MINUTE, fieldValue);
		cs.set(Calendar.SECOND, 0);
		cs.set(Calendar.MILLISECOND, 0);

		long sTime = cs.getTimeInMillis();
		
		Calendar ce =Calendar.getInstance();
		ce.setTimeInMillis(curTime);
		// figure out the end time 5:32
		fieldValue = MORNING_SYSTEM_END_TIME / 3600;
		ce.set(Calendar.HOUR_OF_DAY, fieldValue);
		// (19920 - 18000)/60 = 32 minutes.
		fieldValue = (MORNING_SYSTEM_END_TIME - endHourMinutes*60) / 60;
		ce.set(Calendar.MINUTE, fieldValue);
		ce.set(Calendar.SECOND, 0);
		ce.set(Calendar.MILLISECOND, 0);

		long eTime = ce.getTimeInMillis();
			
		if(sTime<curTime && curTime<eTime){
			retVal= true;
		}
		return retVal;
	}
	
	private long getAvaiMemory(){
		ActivityManager am = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
		
		// get the memory infor
		ActivityManager.MemoryInfo  memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);

        // transfer the unit to M
        long availableSize = memoryInfo.availMem/1024/1024;
        return availableSize;
	}
}
