/*
 * Runs the app inside a simulated phone. Input lines set up shadow state for processes, installed
 * packages, the front task, app locks, screen, call state and system properties, and a boot
 * broadcast then lets the app schedule its alarms. Delivery takes the earliest alarm, moves the
 * clock to it, re-arms it if it repeats, starts the service its intent resolves to and waits for
 * the clean before reporting. The process list is shared: apply appends to it and the kill and
 * force-stop reports walk it in that order.
 */
package com.coloros.oppomorningsystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.android.systemui.AppLockProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The phone's part, with Robolectric as the phone; not a test (its name keeps it out of
 * {@code mvn test}). It boots at 00:00 of day 1 (UTC), delivers the app's alarms in time order
 * until the end of day 2, starts the service each names, and prints the app's log and what was
 * killed, force-stopped and broadcast. Started by
 * {@code mvn -q test -Dtest=DeviceRun -Ddevice=src/test/resources/device.txt}; the input format
 * is in the README. The tests set up the phone through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
    /**
     * One hour in milliseconds; 48 * HOUR from epoch 0 is the end of day 2.
     */
    static final long HOUR = 60 * 60 * 1000L;
    /**
     * Action the clean broadcasts when it ends; awaitClean stops waiting once a new one appears.
     */
    static final String FORCE_CLOSE = "android.intent.action.FORCE_CLOSE_ALL_PROCESS";

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Copied into a mutable list because setProcesses replaces the whole shadow list; apply
     * appends each process line here.
     */
    final List<RunningAppProcessInfo> processes = new ArrayList<>(am.getRunningAppProcesses());

    public DeviceRun() {
        // With UTC, times counted from epoch 0 read as day 1 00:00, both in the printed alarm
        // times and for any code that uses the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Registers the lock provider under the authority that a "locked" line inserts into.
        Robolectric.setupContentProvider(AppLockProvider.class, "com.android.systemui.applock");
        // The phone starts with the screen off, so the check is not postponed unless the input
        // says "screen on".
        screen(false);
    }

    /** Applies one line of the input: a running process, the front app, a lock, screen, call or property. */
    void apply(String line) {
        // An empty or blank line yields one empty word, which the next check skips like a comment.
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return;
        } else if (w[0].equals("front")) {
            RunningTaskInfo task = new RunningTaskInfo();
            // Becomes the only running task, so getRunningTasks(1) reports this component as the
            // top activity.
            task.topActivity = new ComponentName(w[1], w[1] + ".MainActivity");
            shadowOf(am).setTasks(Collections.singletonList(task));
        } else if (w[0].equals("locked")) {
            ContentValues values = new ContentValues();
            values.put("package_name", w[1]);
            // The provider records the package, and its update answers 1 for it from then on.
            app.getContentResolver().insert(Uri.parse("content://com.android.systemui.applock"), values);
        } else if (w[0].equals("screen")) {
            screen(w[1].equals("on"));
        } else if (w[0].equals("call")) {
            // Any "call" line puts the phone off-hook for the rest of the run.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        } else if (w[0].equals("prop")) {
            // For example "prop persist.sys.boottime 2" sets that property to "2".
            ShadowSystemProperties.override(w[1], w[2]);
        } else {
            // Any other line is "pid processName package", e.g. "1909 android.process.safer
            // com.example.safer"; the package is installed and pid 1909 is added under that
            // process name. A non-numeric pid throws NumberFormatException.
            PackageInfo info = new PackageInfo();
            info.packageName = w[2];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = w[2];
            shadowOf(app.getPackageManager()).installPackage(info);
            processes.add(new RunningAppProcessInfo(w[1], Integer.parseInt(w[0]), new String[] {w[2]}));
            shadowOf(am).setProcesses(processes);
        }
    }

    void screen(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued main-looper work, so the boot receiver has set its alarms before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service that the intent resolves to, as the phone does. */
    ServiceController<? extends Service> start(Intent intent) throws Exception {
        // The class comes from the manifest resolution and is loaded by reflection; an intent that
        // no service answers fails here.
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                .create().startCommand(0, 1);
    }

    /**
     * Runs the main looper until the clean that the service may have begun has broadcast
     * FORCE_CLOSE_ALL_PROCESS, or a few seconds have passed.
     */
    void awaitClean(ServiceController<? extends Service> service) throws InterruptedException {
        // Broadcasts already sent are counted, so only ones sent after this point can end the
        // wait.
        int sent = shadowOf(app).getBroadcastIntents().size();
        // A null oca means no clean began, and the loop is skipped.
        boolean cleaning = ((oppoMorningSystemService) service.get()).oca != null;
        // Wall-clock cap of five seconds; each pass idles the looper, checks for a new FORCE_CLOSE
        // and sleeps 20 ms so work from other threads can post.
        for (long end = System.nanoTime() + 5_000_000_000L; cleaning && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            cleaning = broadcasts.subList(sent, broadcasts.size()).stream()
                    .noneMatch(b -> FORCE_CLOSE.equals(b.getAction()));
            Thread.sleep(20);
        }
    }

    /** Delivers the alarms in time order until {@code end}, re-arming those that repeat. */
    void deliverAlarmsUntil(long end) throws Exception {
        // D is the day of the year, so epoch 0 prints "day 1 00:00" and 27 * HOUR prints "day 2
        // 03:00".
        SimpleDateFormat time = new SimpleDateFormat("'day' D HH:mm");
        List<String> stopped = new ArrayList<>();
        int sent = shadowOf(app).getBroadcastIntents().size();
        ScheduledAlarm alarm;
        // The first alarm at or after end stays scheduled and ends the loop.
        while ((alarm = shadowOf(alarms).peekNextScheduledAlarm()) != null && alarm.triggerAtTime < end) {
            shadowOf(alarms).getNextScheduledAlarm();
            // The clock moves to the trigger time before the service starts, so the app sees the
            // alarm's own time.
            SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
            if (alarm.interval > 0) {
                // Re-armed before the service runs: a daily alarm at 3 * HOUR comes back at 27 *
                // HOUR, which is delivered, and then at 51 * HOUR, which ends the loop.
                alarms.setRepeating(alarm.type, alarm.triggerAtTime + alarm.interval, alarm.interval, alarm.operation);
            }
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("== alarm at " + time.format(alarm.triggerAtTime) + ": " + intent.getAction());
            awaitClean(start(intent));
            for (RunningAppProcessInfo p : processes) {
                if (ShadowProcess.wasKilled(p.pid)) {
                    System.out.println("killed: " + p.pid + " " + p.processName);
                }
            }
            for (RunningAppProcessInfo p : processes) {
                // isPackageForceStopped stays true, so the stopped list prints each package only
                // once.
                if (!stopped.contains(p.pkgList[0]) && shadowOf(am).isPackageForceStopped(p.pkgList[0])) {
                    stopped.add(p.pkgList[0]);
                    System.out.println("force-stopped: " + p.pkgList[0]);
                }
            }
            // Cleared so the next alarm reports only its own kills.
            ShadowProcess.clearKilledProcesses();
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            for (Intent b : broadcasts.subList(sent, broadcasts.size())) {
                System.out.println("broadcast: " + describe(b));
            }
            // Moves the marker past this alarm's broadcasts.
            sent = broadcasts.size();
        }
    }

    static String describe(Intent broadcast) {
        // For example "android.intent.action.PACKAGE_RESTARTED package:com.example.news".
        return broadcast.getAction() + (broadcast.getData() != null ? " " + broadcast.getData() : "");
    }

    @Test
    public void run() throws Exception {
        // Sends the app's log to standard output next to the printed report.
        ShadowLog.stream = System.out;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("device")))) {
            apply(line);
        }
        boot();
        deliverAlarmsUntil(48 * HOUR);
    }
}
