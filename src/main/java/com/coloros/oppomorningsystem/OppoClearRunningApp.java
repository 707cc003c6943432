/*
 * Kills background app processes to free memory, sparing those that match a chain of exclusions,
 * and then stops its own package. CleanAllRunningApps posts a start message to mHandler. The
 * handler ends the run at once if the last storage change went from mounted to unmounted;
 * otherwise it starts a ClearAllRunning worker thread. The worker walks the running process list
 * and keeps a process when it matches the filter package, the foreground app, a home or keyguard
 * package, a stored per-process flag, an input method, a live wallpaper, a skip list, the app-lock
 * flag or an audio-playing pid. It kills each remaining process, broadcasts a package-restarted
 * intent for it, and posts the count and the freed memory back. The handler then clears the busy
 * state, broadcasts a close-all intent, logs free memory and force-stops this package.
 */
package com.coloros.oppomorningsystem;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.OppoActivityManager;
import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class OppoClearRunningApp {

    /**
     * Package names that are never killed, matched exactly with equals after the earlier
     * exclusions; Arrays.asList gives a fixed-size list, so add or remove at runtime throws
     * UnsupportedOperationException.
     */
    private static List<String> sSkipPackages = Arrays.asList(new String[] {
      "com.anddoes.launcher",
      "com.mobint.hololauncher",
      "com.teslacoilsw.launcher",
      "com.bbm",
      "com.facebook.katana",
      "com.google.android.apps.plus",
      "com.google.android.talk",
      "com.instagram.android",
      "com.kakao.talk",
      "kik.android",
      "com.linkedin.android",
      "com.facebook.orca",
      "com.myspace.spacerock",
      "com.path",
      "com.pinterest",
      "com.tencent.minihd.qq",
      "com.skype.raider",
      "com.skype.rover",
      "com.snapchat.android",
      "com.sgiggle.production",
      "com.quoord.tapatalkpro.activity",
      "org.telegram.messenger",
      "com.tinder",
      "com.tumblr",
      "com.twitter.android",
      "com.viber.voip",
      "co.vine.android",
      "com.vkontakte.android",
      "com.yahoo.mobile.client.android.im",
      "com.zing.zalo",
      "com.beetalk",
      "ru.mail",
      "com.oovoo",
      "kr.co.vcnc.android.couple",
      "com.gogii.textplus",
      "de.avm.android.fritzapp",
      "com.jb.gosms",
      "com.jb.zerosms",
      "factory.widgets.SenseClock",
      "mohammad.adib.sidebar.lite",
      "com.droid27.transparentclockweather",
      "com.devexpert.weather",
      "com.acmeaom.android.myradar",
      "com.handmark.expressweather",
      "factory.widgets.ThreeDDigitalWeatherClock",
      "com.accuweather.android",
      "com.mobilityflow.animatedweather.free",
      "com.weather.Weather",
      "com.citc.weather",
      "com.aws.android",
      "com.yahoo.mobile.client.android.weather",
      "com.usnaviguide.radar_now",
      "org.kman.AquaMail",
      "com.google.android.gm",
      "com.yahoo.mobile.client.android.mail",
      "ru.mail.my",
      "ru.ok.android",
      "ru.mail.mailapp",
      "com.clearchannel.iheartradio.controller",
      "com.spotify.mobile.android.ui",
      "tunein.player",
      "net.zedge.android",
      "com.oppo.launcher",
      "com.oppo.oppomemoryclear",
      "com.pandora.android",
      "com.android.providers.downloads",
      "oppo.multimedia.soundrecorder",
      "org.codeaurora.bluetooth",
      "com.oppo.alarmclock",
      "com.oppo.music",
      "com.android.dlna.service",
      "com.qualcomm.wfd.service",
      "com.tencent.mm",
      "com.xiaomi.channel",
      "com.immomo.momo",
      "com.tencent.mobileqq",
      "com.feinno.felio",
      "net.iaround",
      "com.sina.weibo",
      "com.tencent.qqphonebook",
      "com.tencent.Wblog",
      "cn.com.fetion",
      "com.yx",
      "com.alibaba.mobileim",
      "com.snda.youni",
      "com.sg.sledog",
      "jp.naver.line.android",
      "com.weico.sinaweibo",
      "me.imid.fuubo",
      "com.changba",
      "com.whatsapp",
      "com.duowan.mobile",
      "com.tencent.qqlite",
      "com.alibaba.android.babylon",
      "com.renren.mobile.android",
      "com.wandoujia.phoenix2",
      "com.nd.assistance",
      "com.qq.AppService",
      "com.shuame.sprite",
      "com.shuame.sprite",
      "com.oppo.saus",
      "com.oppo.market",
      "com.nearme.gamecenter",
      "com.nearme.themespace",
      "com.qihoo.appstore",
      "com.pp.assistant",
      "com.tencent.mtt",
      "cn.goapk.market",
      "com.baidu.appsearch",
      "com.baidu.netdisk",
      "com.qihoo.yunpan",
      "com.autonavi.xmgd.navigator.oppo",
      "com.autonavi.xmgd.navigator",
      "com.baidu.BaiduMap",
      "com.autonavi.minimap.custom",
      "com.sogou.map.android.maps",
      "com.lbe.security",
      "com.qihoo360.mobilesafe",
      "com.ijinshan.duba",
      "com.tencent.qqpimsecure",
      "com.symantec.mobilesecurity",
      "com.anguanjia.safe",
      "cn.opda.a.phonoalbumshoushou",
      "com.baidu.security",
      "com.qihoo.antivirus",
      "com.realtek.airplay.client",
      "com.yy.yymeet",
      "com.systen.tongjiqi",
      "com.nearme.ocloud",
      "com.rsupport.rs.activity.oneplus",
      "com.rsupport.rs.activity.oppo",
      "com.rsupport.rs.activity.oppoglobal",
      "com.rsupport.rsperm.ao.a1th",
      "com.rsupport.rs.activity.rsupport",
      "com.rsupport.mvagent",
      "com.rsupport.mvagent1",
      "rsupport.AndroidViewer",
      "com.oppo.wearable",
      "com.tencent.qqpim",
      "com.qvod.player",
      "com.sohu.sohuvideo",
      "com.qiyi.video",
      "tv.pps.mobile",
      "com.tencet.qqlive",
      "com.tencet.qqlivehd",
      "com.youku.phone",
      "com.letv.android.client",
      "com.cmcc.mobilevideo",
      "com.pplive.androidphone",
      "come.qihoo.video",
      "com.funshion.video.monile",
      "com.kascend.video",
      "com.tudou.andriod",
      "com.ifeng.newvideo",
      "com.oppo.video",
      "com.oppo.activation",
      "com.coloros.oppomorningsystem",
      "com.qe.powerlife",
      "com.android.defcontainer",
      "com.oppo.qetest"
    });
    
    /**
     * Matched against processName rather than package, using exact equality, so a ':suffix' entry
     * spares only that subprocess, and an entry starting with '.' matches only a process literally
     * named that way.
     */
    private static List<String> sSkipProcess = Arrays.asList(new String[] {
        "com.whatsapp",
        "com.twitter.android",
        "jp.naver.line.android",
        "com.facebook.katana:dash",
        "com.facebook.katana:nodex",
        "com.facebook.katana",
        "com.bbm",
        "com.facebook.orca",
        "com.tencent.mm:push",
        "com.android.phone",
        "com.android.systemui",
        "com.android.systemui:screenshot",
        "com.oppo.OppoSimUnlockScreen",
        "com.oppo.kinect",
        "android.process.acore",
        "eyesight.service.service",
        "com.oppo.maxxaudio",
        "com.android.bluetooth",
        "com.mediatek.bluetooth",
        "com.oppo.usbselection",
        "android.process.media",
        ".PowerLife",
        "system"
    });

    private static final String TAG = "oppoMorningSystemService";

    Context mContext;
    Thread thread;

    /**
     * MAX_TASKS = 20 + 1 = 21 is the cap on the recent-task query in getRunningAppList().
     */
    private static final int DISPLAY_TASKS = 20;
    private static final int MAX_TASKS = DISPLAY_TASKS + 1;
    /**
     * Handler message codes: 2003 starts a run, 1003 carries the worker's result, and 3003
     * performs the finish steps.
     */
    private static final int CLEAE_ALL_RUNNING = 1003;

    private static final int CLEAE_ALL_RUNNING_START = 2003;
    private static final int CLEAE_ALL_RUNNING_FINISH = 3003;
    private StorageManager mStorageManager = null;
    /**
     * Both start as mounted, so the formatting check in the handler is false until the storage
     * listener reports a change.
     */
    private String mOldState = Environment.MEDIA_MOUNTED;
    private String mNewState = Environment.MEDIA_MOUNTED;

    /**
     * Set by CleanAllRunningApps and cleared only in clearRunningFinish, so a request made while a
     * run is pending is dropped.
     */
    private boolean isCleanning = false;
    /**
     * When non-null, the package with exactly this name is kept; clearRunningFinish resets it to
     * null after every run.
     */
    private String mFilterPackageName = null;
    /**
     * Set when the foreground package is the camera package; while it is true, the
     * 'android.process.safer' process is spared.
     */
    private boolean isCameraFront = false;
    /**
     * Registers the storage listener once per instance; onDestroy unregisters it.
     */
    public OppoClearRunningApp(Context context) {
        mContext = context;
        if (null == mStorageManager) {
            mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            mStorageManager.registerListener(mStorageListener);
        }
    }

    private long getAvaiMemory() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        MemoryInfo info = new MemoryInfo();
        am.getMemoryInfo(info);
        // availMem is in bytes; two integer divisions give whole MB, e.g. 1,610,612,736 bytes
        // gives 1536.
        long avaiInMB = info.availMem / 1024 / 1024;
        return avaiInMB;
    }

    /**
     * A Handler built with the no-argument constructor binds to the Looper of the thread that
     * creates this object, so that thread needs a Looper, and all cases below run there rather
     * than on the worker thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
            	case CLEAE_ALL_RUNNING:
                    // Posted by the worker through sendMessage; forwarding to the finish code
                    // makes it run on the handler's thread.
                    mHandler.sendEmptyMessage(CLEAE_ALL_RUNNING_FINISH);
            		break;
            	case CLEAE_ALL_RUNNING_START:
            	    // skip the cleanup while the SD card is being formatted
            	    if (Environment.MEDIA_MOUNTED.equals(mOldState)
                          && Environment.MEDIA_UNMOUNTED.equals(mNewState)) {
                      Log.w(TAG, "isSDCardFormating : true");
                      mHandler.sendEmptyMessage(CLEAE_ALL_RUNNING_FINISH);
                    } else {
                        // A new thread for every run keeps the package-manager and binder calls of
                        // the kill pass off the handler's looper.
                        new ClearAllRunning().start();
                    }
            		break;
            	case CLEAE_ALL_RUNNING_FINISH:
            		Log.d(TAG, "CLEAE_ALL_RUNNING_FINISH");
            		// Must come before the force-stop below: it resets isCleanning and the filter
            		// and sends the close-all broadcast while this process is still alive.
            		clearRunningFinish();
                    long clearAvai = getAvaiMemory();
                    Log.d(TAG, "after clear the mem is: " + clearAvai);

            		ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            		// Force-stops this app's own package, which ends the process that hosts this
            		// handler.
            		mActivityManager.forceStopPackage("com.coloros.oppomorningsystem");
            		
            		break;
            	default:
            	    break;
            }
                
        }
        
    };
    
    /**
     * StorageManager calls this on each volume state change, for any path; only the last
     * transition is kept, and the handler's formatting check reads it.
     */
    StorageEventListener mStorageListener = new StorageEventListener() {
        @Override
        public void onStorageStateChanged(String path, String oldState, String newState) {
            Log.i(TAG, "Received storage state changed notification that " +
                    path + " changed state from " + oldState +
                    " to " + newState);
            mOldState = oldState;
            mNewState = newState;
        }
    };
    
    /**
     * Releases the storage listener registered in the constructor.
     */
    public void onDestroy(){
            if(null != thread){
                    thread.destroy();
            }
            if(null != mStorageManager){
                    mStorageManager.unregisterListener(mStorageListener);
            }
    }

	/**
	 * Unlike getAvaiMemory, this queries the activity manager binder directly and returns bytes,
	 * not MB; on RemoteException the unfilled MemoryInfo's availMem is returned.
	 */
	private long getAvailMemory() {
		IActivityManager am = ActivityManagerNative.getDefault();
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		try {
		    am.getMemoryInfo(mi);
		} catch (RemoteException e) {
		}
        return mi.availMem;
		
	}
	
	/**
	 * A zero delay still queues the start on the handler, so the caller returns before the storage
	 * check or the worker runs.
	 */
	public void CleanAllRunningApps(){
		if(!isCleanning){
			isCleanning = true;
		    mHandler.sendEmptyMessageDelayed(CLEAE_ALL_RUNNING_START, 0);
		}
	}
	
	/**
	 * Stops nothing by itself: it broadcasts PACKAGE_RESTARTED for the package, with its uid and
	 * the user id that UserHandle derives from that uid.
	 */
	private void forceStopPackageLocked(String packageName, int uid) {
	       Intent intent = new Intent("android.intent.action.PACKAGE_RESTARTED", Uri.fromParts(
	               "package", packageName, null));
	       intent.putExtra(Intent.EXTRA_UID, uid);
	       intent.putExtra(Intent.EXTRA_USER_HANDLE, UserHandle.getUserId(uid));
	       mContext.sendBroadcast(intent);
    }
	
	/**
	 * Runs one kill pass on its own thread and reports back through sendMessage.
	 */
	private class ClearAllRunning extends Thread{
		@Override
		public void run() {

		    ArrayList<RecentTaskInfo> mRunningAppList = getRunningAppList();
			ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			// Baseline in bytes, taken before any kill, for the freed-memory figure at the end.
			long lastLeft = getAvailMemory();
			
			int number = 0;
			int count = mRunningAppList.size();

			
			OppoActivityManager oAm = new OppoActivityManager();
			ComponentName cn = null;
			// A failed top-activity lookup is only logged; cn stays null and frontPackageName
			// stays the string 'null', which matches no installed package.
			try {
				cn = oAm.getTopActivityComponentName();
			} catch (Exception e) {
			    e.printStackTrace();
			}
			
			String frontPackageName = "null";
			if(cn != null && cn.getPackageName() != null){
			    frontPackageName = cn.getPackageName();
			}  

            if (frontPackageName != null && "com.oppo.camera".equals(frontPackageName)) {
                isCameraFront = true;
            }
			int iflytekPid = 0;
			List<RunningAppProcessInfo> mRunningList = getRunningAppList(mContext);
			int numTasks = mRunningList.size();
			
			getSavedBootCompletedAppListValue(mContext);
			// The loop starts at index 1, so the first entry in the process list is never
			// examined.
			for (int i = 1; i < numTasks; i++) {
                String packageName = null; 
                int uid = 0;
                RunningAppProcessInfo runningAppProcessInfo = mRunningList.get(i);
                final int size = runningAppProcessInfo.pkgList.length;
                
                // For a process hosting several packages, the last package that resolves sets
                // packageName and uid; packages that fail to resolve are skipped, and a process
                // with none left is not touched.
                for (int j = 0; j < size; j++) {
                    ApplicationInfo appInfo;
                    try {
                        appInfo = mContext.getPackageManager().getApplicationInfo(
                                runningAppProcessInfo.pkgList[j],
                                PackageManager.GET_UNINSTALLED_PACKAGES);
                    } catch (NameNotFoundException e) {
                        Log.w(TAG, "Error retrieving ApplicationInfo for pkg:"
                                + runningAppProcessInfo.pkgList[j]);
                        continue;
                    }
                    if (appInfo != null) {
						packageName = appInfo.packageName;
						uid = appInfo.uid;
					}
                }
                if (packageName == null) {
                    continue;
                }
                
                // Queried for every candidate before the exclusion chain; a locked app is kept
                // even when no exclusion matches.
                boolean app_lock = readLockFlag(packageName);
                boolean isDelete = true;
				// Remembered so that killing the speech-assist engine also kills this pid; if this
				// process comes later in the list than the engine, iflytekPid is still 0 at that
				// point and the two are not killed together.
				if ("com.iflytek.speech".equals(runningAppProcessInfo.processName)) {
                    iflytekPid = runningAppProcessInfo.pid;
				}
                // The first match keeps the process and the remaining checks are skipped, so the
                // package-manager queries further down run only for processes not yet spared;
                // getHomes and getLocks are queried again for each process.
                if (mFilterPackageName != null && packageName.equals(mFilterPackageName)) {
                    isDelete = false;
                } else if (frontPackageName != null && packageName.equals(frontPackageName)) {
                    isDelete = false;
                } else if (getHomes().contains(packageName)) {
                    isDelete = false;
                } else if (getLocks().contains(packageName)) {
                    isDelete = false;
                } else if (getBooleanValue(mContext,
                        runningAppProcessInfo.processName)) {
                    isDelete = false;
                } else if (findInputMethods(packageName)) {
                    isDelete = false;
                } else if (findLiveWallpapers(packageName)) {
                    isDelete = false;
                } else if (sSkipPackages.contains(packageName)) {
                    isDelete = false;
                } else if (sSkipProcess.contains(runningAppProcessInfo.processName)) {
                    isDelete = false;
                } else if (isCameraFront
                        && "android.process.safer".equals(runningAppProcessInfo.processName)) {
                    isDelete = false;
                }

                Log.d(TAG,"onStartCommand i=" + i + " app_lock =" + app_lock
                        + " isDelete = " + isDelete + " packageName = " + packageName);

                // Kill path: if the audio service reports pids, a process whose pid is among them
                // is kept; with no report, every candidate reaching here is killed.
                if (!app_lock && isDelete) {
                    String aAudioPid = getActiveAudioPids();
                    // The speech-assist engine bypasses the audio check and always takes the else
                    // branch, where it is killed along with the remembered speech pid.
                    if (aAudioPid != null 
                        && !"com.oppo.speechassist.engine".equals(runningAppProcessInfo.processName)) {
                        // keep processes that are currently playing audio
                        if (!Arrays.asList(aAudioPid.split("\\D+")).contains(Integer.toString(runningAppProcessInfo.pid))) {
                            try {
                                // Kill failures are swallowed; the restart broadcast and the count
                                // still follow.
                                oAm.killPidForce(runningAppProcessInfo.pid);
                            } catch (Exception e) {
                            }
                            forceStopPackageLocked(packageName, uid);
                            number++;
                        }
                    } else {
                        // The alarm-clock process is force-stopped by package instead of being
                        // killed by pid.
                        if("com.oppo.alarmclock".equals(runningAppProcessInfo.processName)){
                            am.forceStopPackage(packageName);
                        }
                        else {
                            try {
                                oAm.killPidForce(runningAppProcessInfo.pid);
                            } catch (Exception e) {
                            }
                            forceStopPackageLocked(packageName, uid);
                        }
                        // Counts both branches, the alarm-clock force-stop included.
                        number++;

                        if ("com.oppo.speechassist.engine".equals(runningAppProcessInfo.processName)
                                && iflytekPid != 0) {
                            Log.e(TAG, "onStartCommand killProcess iflytekPid = " + iflytekPid);
                            try {
                                oAm.killPidForce(iflytekPid);
                            } catch (Exception e) {
                            }
                        } 
                     }
                }
            }

            // The cast keeps only the low 32 bits, so a 3,221,225,472-byte gain becomes negative
            // and is reported as 0; a drop in free memory or zero kills also gives 0.
            int clean = (int) (getAvailMemory() - lastLeft);
            if (clean < 0 || number == 0) {
                clean = 0;
			}
			sendMessage(number,clean);
		}
			
	}
	
	/**
	 * The key is the process name passed in; a missing key gives false.
	 */
	private Boolean getBooleanValue(Context context, String className) {
        SharedPreferences sp = context.getSharedPreferences("boot_completed_app_list",
                Context.MODE_PRIVATE);
        return sp.getBoolean(className, false);
    }
    
    /**
     * Reads the SavedBootCompletedAppList flag from the same preference file, false when absent.
     */
    private Boolean getSavedBootCompletedAppListValue(Context context) {
        SharedPreferences sp = context.getSharedPreferences("boot_completed_app_list",
                Context.MODE_PRIVATE);
        return sp.getBoolean("SavedBootCompletedAppList", false);
    }
    
    /**
     * Asks the audio service with the 'get_pid' key; a null or empty reply becomes null, which
     * sends the caller down the branch without the audio check.
     */
    private String getActiveAudioPids() {
        String pids = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).getParameters("get_pid");
        Log.i(TAG, "getActiveAudioPids pids = " + pids);
        if(pids != null && pids.length() != 0){      
            return pids;
        }
        else {
          return null;
        }
    }
    
	/**
	 * Builds an InputMethodInfo for each installed input-method service and compares its package;
	 * entries whose metadata fails to parse are skipped, not counted as matches.
	 */
	private boolean findInputMethods(String packageName) {
        List<ResolveInfo> list = mContext.getPackageManager().queryIntentServices(
        new Intent(InputMethod.SERVICE_INTERFACE),
        PackageManager.GET_META_DATA);

        final int listSize = list.size();
        for (int i = 0; i < listSize; ++i) {
            ResolveInfo resolveInfo = list.get(i);
            InputMethodInfo inputMethodInfo;
            try {
                inputMethodInfo = new InputMethodInfo(mContext, resolveInfo);
            } catch (XmlPullParserException xppe) {
                continue;
            } catch (IOException ioe) {
                continue;
            }
            String inputMethodPackageName = inputMethodInfo.getPackageName();
            if (inputMethodPackageName.equals(packageName)) {
                return true;
            }
        }
        return false;
	}
	
    /**
     * Returns whether the package provides one of the installed live wallpaper services.
     */
	public boolean findLiveWallpapers(String packageName) {
        // Same scan as findInputMethods, over WallpaperService implementations; parse failures
        // skip the entry.
        final List<ResolveInfo> list = mContext.getPackageManager().queryIntentServices(
        new Intent(WallpaperService.SERVICE_INTERFACE),
        PackageManager.GET_META_DATA);

        final int listSize = list.size();
        for (int i = 0; i < listSize; ++i) {
            ResolveInfo resolveInfo = list.get(i);
            WallpaperInfo wallpaperInfo;
            try {
                wallpaperInfo = new WallpaperInfo(mContext, resolveInfo);
            } catch (XmlPullParserException xppe) {
                continue;
            } catch (IOException ioe) {
                continue;
            }
            final String wallpaperPackageName = wallpaperInfo.getPackageName();
            if (wallpaperPackageName.equals(packageName)) {
                return true;
            }
        }
        return false;
	}
    
	/**
	 * Collects every activity that handles the home intent, not only the default one, so all
	 * installed launchers are spared.
	 */
	private List<String> getHomes() { 
    	List<String> names = new ArrayList<String>();
        PackageManager packageManager = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfo) {
        	names.add(ri.activityInfo.packageName);
            Log.e(TAG, "getHomes packageName =" + ri.activityInfo.packageName);
        }
        return names;
    }
    /**
     * Packages that expose a service for this keyguard action are treated as lock screens and
     * spared.
     */
    private List<String> getLocks() { 
        List<String> names = new ArrayList<String>();
        final List<ResolveInfo> resolveInfo = mContext.getPackageManager().queryIntentServices(
        new Intent("oppo.intent.action.keyguard"),
        PackageManager.GET_META_DATA); 

        for (ResolveInfo ri : resolveInfo) {
            names.add(ri.serviceInfo.packageName);
        }
        return names;
    }
    
	/**
	 * Resetting the busy flag and the filter lets the next CleanAllRunningApps call start a new
	 * pass.
	 */
	private void clearRunningFinish(){
		isCleanning = false;
		mFilterPackageName = null;
		Intent intent = new Intent("android.intent.action.FORCE_CLOSE_ALL_PROCESS");
		mContext.sendBroadcast(intent);
	}

    /**
     * At most MAX_TASKS recent tasks, leaving out those that are unavailable.
     */
    ArrayList<RecentTaskInfo> getRunningAppList() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
      
        ArrayList<RecentTaskInfo> mRunningTask = new ArrayList<RecentTaskInfo>(am.getRecentTasks(
                MAX_TASKS,
                ActivityManager.RECENT_IGNORE_UNAVAILABLE));
       
        return mRunningTask;
    }
    
    List<RunningAppProcessInfo> getRunningAppList(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        return procList;
    }
    
    /**
     * Queries the app-lock provider through update(): exactly one updated row means locked, and
     * any other count, 0 or more than 1, means unlocked.
     */
    public boolean readLockFlag(String packageName) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        int count = mContext.getContentResolver().update(
        Uri.parse("content://com.android.systemui.applock"), values, null,
        null);
        if (count == 1) {
            Log.d(TAG, "readLockFlag == true packageName =" + packageName);
            return true;
        } else {
            return false;
        }
    }
    
	private void sendMessage(int number,int clean){
        
    	// obtainMessage takes a Message from the pool and binds it to mHandler; arg1 carries the
    	// kill count and arg2 the freed bytes.
    	Message msg = mHandler.obtainMessage();  
        msg.what = CLEAE_ALL_RUNNING;
        msg.arg1 = number;
        msg.arg2 = clean;
        mHandler.sendMessage(msg);
    }
}
