/*
 * Keeps the session settings in static fields shared by all screens, loaded from default shared
 * preferences when the application starts, and tracks open activities in a list. It installs a
 * process-wide uncaught exception handler that saves an order-entry screen's state, relaunches the
 * crashed screen or Login, records the crashed class name, writes a crash log and ends the
 * process. The recorded name is read back on the next start, so a screen that crashes twice in a
 * row leads to Login instead of another relaunch.
 */
package com.fensatra.t1fy.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import app.order3.AppUtil;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import pricing.DataRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 应用程序基类
 */
public class BaseApplication extends Application {
    private static String userName;
    private static File file;
    private static Date date;
    private static int id = 1;
    private static int userId = 1;
    private static boolean isDemo = true;
    private static String ztName = "cnsubMBDB";
    private static String proName = "T1CM";

    /**
     * Ordered by addActivity calls; the crash handler treats the last entry as the screen that
     * crashed.
     */
    private List<BaseActivity> activityStack;
    private static boolean offlineMode = false;
    private static boolean platform = false;
    private static String url = "http://app.example";
    private static String uid = "119";
    private static String ptCode;
    private static String empName;
    public static String crashActivity;
    /**
     * Set on the first onCreate only, as the zero check shows.
     */
    private long startTime = 0L;

    @Override
    public void onCreate() {
        super.onCreate();
        if (startTime == 0)
            startTime = System.currentTimeMillis();
        activityStack = new ArrayList<>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Preference values replace the field initializers, which therefore hold only before
        // onCreate runs; ID, for example, falls back to 0 here, not 1.
        setUid(pref.getString("Uid", "119"));
        setZtName(pref.getString("Ztname", "SUBsjys"));
        setUserName(pref.getString("username", "demo"));
        setProName(pref.getString("Proname", "T1CM"));
        setUserId(pref.getInt("UserId", 1));
        setId(pref.getInt("ID", 0));
        setDemo(pref.getBoolean("isdemo", true));
        setOfflineMode(pref.getBoolean("offlinemode", false));
        setPtCode(pref.getString("PTCODE", ""));
        setFile(new File(pref.getString("File", "")));
        setPlatform(pref.getBoolean("platform", false));
        setUrl(pref.getString("neturladd", "203.0.113.1:32021"));
        setEmpName(pref.getString("empname", ""));
        crashActivity = pref.getString("crash", "");
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    Activity currentA;
                    // With no tracked activity there is nothing to save or relaunch, so Login is
                    // started.
                    if (!activityStack.isEmpty()) {
                        currentA = activityStack.get(activityStack.size() - 1);
                        Intent i;
                        //如果错误是发生在添加页，存储信息
                        if (currentA instanceof BaseOrderAdd) {
                            // Only an order-entry screen returning a non-null bundle is saved.
                            // Entries with Parcelable values are removed through the key set
                            // iterator before the bundle is written to a Parcel, and the
                            // marshalled bytes go to a file named from ztName, userName and
                            // ordertypeid (0 when absent): "A", "u" and 3 give Au3crashBundle.
                            if (((BaseOrderAdd) currentA).updateCursorWidth() != null) {
                                Bundle newInfo = ((BaseOrderAdd) currentA).updateCursorWidth();
                                Set<String> keys = newInfo.keySet();
                                Iterator<String> iterator = keys.iterator();
                                while (iterator.hasNext()) {  //handle parcelables in bundle
                                    String key = iterator.next();
                                    Object obj = newInfo.get(key);
                                    if (obj instanceof Parcelable) {
                                        iterator.remove();
                                    }
                                }
                                File save = new File(getFilesDir(), ztName + userName + newInfo.getInt("ordertypeid", 0) + "crashBundle");
                                try {
                                    FileOutputStream fot = new FileOutputStream(save);
                                    Parcel parcel = Parcel.obtain();
                                    newInfo.writeToParcel(parcel, 0);
                                    fot.write(parcel.marshall());
                                    fot.flush();
                                    fot.close();
                                    parcel.recycle();
                                } catch (IOException io) {
                                    io.printStackTrace();
                                }
                            }
                        }
                        // If the crashed class differs from the one recorded at startup, it is
                        // relaunched with its own extras; if it matches, the same screen crashed
                        // last time too, so Login is started to break the loop.
                        if (!currentA.getClass().getName().equals(crashActivity)) {
                            //上次崩溃的不是该页面时，重新启动该页面
                            i = new Intent(BaseApplication.this, currentA.getClass());//重新启动程序
                            i.putExtras(currentA.getIntent());
                            // FLAG_ACTIVITY_NEW_TASK is needed because the application context,
                            // not an activity, starts the screen.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } else {
                            i = new Intent(BaseApplication.this, Login.class);//重新启动程序
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseApplication.this);
                        // commit writes synchronously, so the name is stored before the process is
                        // killed below; apply could lose it.
                        pref.edit().putString("crash", currentA.getClass().getName()).commit();
                    } else {
                        Intent i = new Intent(BaseApplication.this, Login.class);//重新启动程序
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                    // 保存错误日志
                    AppUtil.writeErrorLog(new File(null == getExternalCacheDir() ? getCacheDir() : getExternalCacheDir(),
                            "crash.log"), e);
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    e.printStackTrace();
                    activityStack.clear();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            }
        });
    }

    public List<BaseActivity> getActivityStack() {
        return activityStack;
    }

    public void removeActivity(Activity activity) {
        // Removing an activity that is not in the list does nothing.
        if (activityStack.contains(activity))
            activityStack.remove(activity);
    }

    public void addActivity(BaseActivity activity) {
        activityStack.add(activity);
    }

    public static int getId() {
        return id;
    }

    public static boolean isDemo() {
        return isDemo;
    }

    /**
     * 是否是超级管理员
     * @return 是否超级管理员
     */
    public static boolean isSuperUser() {
        // Always false, so every isSuperUser check takes its non-super-user branch.
        return false;
    }

    public static void setId(int id) {
        BaseApplication.id = id;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        BaseApplication.userName = userName;
    }

    public static File getFile() {
        return file;
    }

    public static void setFile(File file) {
        BaseApplication.file = file;
        // Each activity from PriceProviderFactory gets a fresh two-slot DataRequest array of
        // nulls; the loop runs only when StringUtils.isEmpty reports the list as non-empty.
        final List<BaseActivity> objects = PriceProviderFactory.getActivities();
        if (!StringUtils.isEmpty(objects)) {
            for (BaseActivity object : objects) {
                object.setRequests(new DataRequest[2]);
            }
        }
    }

    public static void setDate(Date nowDate) {
        BaseApplication.date = nowDate;
    }

    public static String getProName() {
        return proName;
    }

    public static int getLoginUserId() {
        // Not getUserId: a static method may not hide the instance getUserId() that android-all's
        // ContextWrapper declares. In demo mode every request reports user 1, whatever is stored.
        return isDemo ? 1 : userId;
    }

    public static void setUserId(int userId) {
        BaseApplication.userId = userId;
    }

    public static void setProName(String proName) {
        BaseApplication.proName = proName;
    }

    public static boolean isOfflineMode() {
        return offlineMode;
    }

    public static void setOfflineMode(boolean offlineMode) {
        BaseApplication.offlineMode = offlineMode;
    }

    public static void setDemo(boolean demo) {
        isDemo = demo;
    }

    public static String getZtName() {
        return ztName;
    }

    public static void setZtName(String ztName) {
        BaseApplication.ztName = ztName;
    }

    public static void setPlatform(boolean platform) {
        BaseApplication.platform = platform;
    }

    public static boolean isPlatformOrDemo() {
        // True when either flag is set; Audit_list uses it together with isSuperUser to allow the
        // order categories.
        return BaseApplication.platform || isDemo;
    }

    public static String getUrl() {
        return url;
    }

    public static void setUrl(String url) {
        BaseApplication.url = "http://" + url;
    }

    public static Date getCurrentDate() {
        // Returns the date given to setDate, or the current time while none is set.
        return date != null ? date : new Date();
    }

    public static String getUid() {
        return uid;
    }

    public static void setUid(String uid) {
        BaseApplication.uid = uid;
    }

    public static String getPtCode() {
        return ptCode;
    }

    public static void setPtCode(String ptCode) {
        BaseApplication.ptCode = ptCode;
    }

    public static String getEmpName() {
        return empName;
    }

    public static void setEmpName(String empName) {
        BaseApplication.empName = empName;
    }
}
