/*
 * Tests the nightly clean on a fresh DeviceRun phone set up with the same input lines a device
 * file uses. Each test starts the service at a chosen clock time and checks the scheduled alarms,
 * killed pids and broadcasts. Times count from epoch 0 in UTC, so 27 * HOUR is 03:00 of day 2.
 * startAt waits for any clean to broadcast its end, so the assertions see its full result.
 */
package com.coloros.oppomorningsystem;

import static com.coloros.oppomorningsystem.DeviceRun.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MorningSystemTest {
    static final String MSSTART = "com.oppo.android.service.MSSTART";
    static final String DELAYSTART = "com.oppo.android.service.DELAYSTART";
    static final long MINUTE = 60 * 1000L;

    /**
     * A new phone for each test, since JUnit builds a new instance for every test method.
     */
    final DeviceRun phone = new DeviceRun();

    void phone(String... lines) {
        for (String line : lines) {
            phone.apply(line);
        }
    }

    void startAt(long time, String action) throws Exception {
        // Set before the start, so the service reads this time.
        SystemClock.setCurrentTimeMillis(time);
        phone.awaitClean(phone.start(new Intent(action)));
    }

    ScheduledAlarm nextAlarm() {
        return shadowOf(phone.alarms).peekNextScheduledAlarm();
    }

    /**
     * Every broadcast since the test began, not only new ones, so a test compares the whole
     * history.
     */
    List<String> broadcasts() {
        return shadowOf(phone.app).getBroadcastIntents().stream()
                .map(DeviceRun::describe).collect(Collectors.toList());
    }

    @Test
    public void bootSetsTheDailyAlarmAtTheNextThreeOClock() throws Exception {
        // An action other than boot-completed schedules nothing.
        new BootCompleteReceiver().onReceive(phone.app, new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(shadowOf(phone.alarms).getScheduledAlarms().isEmpty());

        // Booting at 0 sets the alarm at the next 03:00, which is 3 * HOUR.
        phone.boot(); // 00:00 of day 1
        ScheduledAlarm alarm = nextAlarm();
        assertEquals(3 * HOUR, alarm.triggerAtTime);
        assertEquals(24 * HOUR, alarm.interval);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MSSTART, intent.getAction());
        assertEquals(oppoMorningSystemService.class.getName(),
                phone.app.getPackageManager().resolveService(intent, 0).serviceInfo.name);

        // At 04:00 today's 03:00 has passed, so a boot moves the alarm to 03:00 of day 2, 27 *
        // HOUR.
        SystemClock.setCurrentTimeMillis(4 * HOUR);
        phone.boot();
        assertEquals(27 * HOUR, nextAlarm().triggerAtTime);
    }

    @Test
    public void nightlyCheckWaitsTwelveHoursUpOrTheBootTimeProperty() throws Exception {
        // Pid 1201 is killed only if a clean ran, which makes it the probe for each start.
        phone("1201 com.android.systemui com.android.systemui");
        startAt(3 * HOUR, MSSTART); // day 1, up 3 hours
        phone("prop persist.sys.boottime 0");
        startAt(3 * HOUR, MSSTART);
        // Neither the bare start nor the one with the property at 0 killed anything.
        assertFalse(ShadowProcess.wasKilled(1201));

        phone("prop persist.sys.boottime 2");
        // The same start at the same time kills 1201 once the property is 2.
        startAt(3 * HOUR, MSSTART);
        assertTrue(ShadowProcess.wasKilled(1201));
    }

    @Test
    public void nightlyCheckRunsOnlyFrom0258To0532AndNotForANullIntent() throws Exception {
        phone("1201 com.android.systemui com.android.systemui");
        // 02:57 falls just before the 02:58 start of the window.
        startAt(26 * HOUR + 57 * MINUTE, MSSTART);
        SystemClock.setCurrentTimeMillis(27 * HOUR);
        // A null intent at 03:00, inside the window, still must not clean.
        Robolectric.buildService(oppoMorningSystemService.class).create().get().onStartCommand(null, 0, 1);
        // 05:33 falls just after the window's 05:32 end.
        startAt(29 * HOUR + 33 * MINUTE, DELAYSTART);
        assertFalse(ShadowProcess.wasKilled(1201));
    }

    @Test
    public void screenOnOrACallDelaysTheCheckHalfAnHour() throws Exception {
        phone("1201 com.android.systemui com.android.systemui", "screen on");
        startAt(27 * HOUR, MSSTART);
        // The screen being on moves the check to a DELAYSTART alarm half an hour later.
        assertEquals(27 * HOUR + 30 * MINUTE, nextAlarm().triggerAtTime);
        assertEquals(DELAYSTART, shadowOf(nextAlarm().operation).getSavedIntent().getAction());

        phone("screen off", "call");
        startAt(27 * HOUR + 30 * MINUTE, DELAYSTART);
        // An active call at 03:30 defers it again, to 04:00, and nothing is killed.
        assertEquals(28 * HOUR, nextAlarm().triggerAtTime);
        assertFalse(ShadowProcess.wasKilled(1201));
    }

    @Test
    public void cleanKillsThePersistentAndTheRunningAppsItNeedNotKeep() throws Exception {
        phone("1201 com.android.systemui com.android.systemui",
                "1202 com.android.phone com.android.phone",
                "1302 com.example.news com.example.news",
                "1505 com.example.bank com.example.bank", "locked com.example.bank",
                "1606 com.oppo.camera com.oppo.camera", "front com.oppo.camera",
                "1707 com.whatsapp com.whatsapp",
                "1808 com.example.sync com.example.sync",
                "1909 android.process.safer com.example.safer");
        // A package listed in this preference file is kept, which is why pid 1808 survives.
        phone.app.getSharedPreferences("boot_completed_app_list", Context.MODE_PRIVATE).edit()
                .putBoolean("com.example.sync", true).commit();
        startAt(27 * HOUR, MSSTART);

        assertTrue(ShadowProcess.wasKilled(1201));
        assertTrue(ShadowProcess.wasKilled(1302));
        for (int kept : new int[] {1202, 1505, 1606, 1707, 1808, 1909}) {
            assertFalse("pid " + kept, ShadowProcess.wasKilled(kept));
        }
        // Only the killed news app gets PACKAGE_RESTARTED, and FORCE_CLOSE comes last.
        assertEquals(List.of("android.intent.action.PACKAGE_RESTARTED package:com.example.news",
                DeviceRun.FORCE_CLOSE), broadcasts());
        assertTrue(shadowOf(phone.am).isPackageForceStopped("com.coloros.oppomorningsystem"));
    }

    @Test
    public void storageGoingUnmountedSkipsTheCleanAndDestroyUnregistersTheListener() throws Exception {
        phone("1302 com.example.news com.example.news");
        SystemClock.setCurrentTimeMillis(27 * HOUR);
        // onStartCommand itself, as the controller's startCommand would run the looper at once
        ServiceController<oppoMorningSystemService> service =
                Robolectric.buildService(oppoMorningSystemService.class).create();
        service.get().onStartCommand(new Intent(MSSTART), 0, 1);
        // Storage reported unmounted right after the start: the clean kills nothing but still
        // broadcasts FORCE_CLOSE.
        service.get().oca.mStorageListener.onStorageStateChanged(
                "/storage/sdcard0", Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED);
        phone.awaitClean(service);
        assertFalse(ShadowProcess.wasKilled(1302));
        assertEquals(List.of(DeviceRun.FORCE_CLOSE), broadcasts());

        // StorageManager's delegate list is read by reflection; it holds the one listener the
        // service registered, and destroy must empty it.
        List<?> listeners = ReflectionHelpers.getField(
                phone.app.getSystemService(StorageManager.class), "mDelegates");
        assertEquals(1, listeners.size());
        service.destroy();
        assertTrue(listeners.isEmpty());
    }
}
