/*
 * Stand-in for the phone maker's framework class android.app.OppoActivityManager, which no
 * registry serves. It has the two members this app calls and does their work through the
 * platform: a pid is killed with Process.killProcess, and the activity in front is the top
 * activity of the first running task.
 */
package android.app;

import android.content.ComponentName;
import android.content.Context;
import android.os.Process;
import android.os.RemoteException;

import java.util.List;

public class OppoActivityManager {

    public void killPidForce(int pid) throws RemoteException {
        Process.killProcess(pid);
    }

    public ComponentName getTopActivityComponentName() throws RemoteException {
        ActivityManager am = (ActivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }
        return tasks.get(0).topActivity;
    }
}
