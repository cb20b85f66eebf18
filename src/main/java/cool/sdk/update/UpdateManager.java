/*
 * Drives update checks by gating them on network state and on an allowUpdate decision. It then
 * runs the statistics update, calls methods of the same name on an UpdateManagerImpl class found
 * by reflection, and calls update methods on every class listed in the UpdateReceiver's
 * "updateItem" manifest metadata. UpdateAsync does this on a new thread and always reports
 * UpdateOver to the impl afterwards, while UpdateSync does it on the caller's thread. onResume
 * throttles background success checks with static counters that live as long as the process. The
 * cached impl class and the counters are shared by all callers.
 */
package cool.sdk.update;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import cool.sdk.download.manager.DlMethod;
import cool.sdk.log.CoolLog;
import cool.sdk.statistics.StatisticsUpdate;
import cool.sdk.update.manager.UpdateReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

public class UpdateManager {
    /**
     * Cached after the first successful Class.forName so later reflective calls skip the lookup;
     * it stays null while the class cannot be found.
     */
    public static Class<?> updateManagerImpl;

    public static void UpdateAsync(final Context context) {
        // When the update is skipped, UpdateOver is still sent, so the impl sees every run end,
        // even runs that never started.
        if (DlMethod.IsNetworkAvailable(context) == false || allowUpdate(context) == false) {
            Log.v("COOL", "UpdateManager=>UpdateAsync network unavailable || not allowUpdate");
            try {
                invokeUpdateManagerImplMethod("UpdateOver", context);
            } catch (Exception e) {
            }
            return;
        }

        // The steps run in order: statistics, then impl UpdateSync, then the manifest classes; an
        // exception in one step skips the steps after it.
        new Thread() {
            public void run() {
                try {
                    StatisticsUpdate.getInstance(context).Update(true, false);

                    invokeUpdateManagerImplMethod("UpdateSync", context);
                    ManifestUpdateSync(context);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Kept in its own try block, so UpdateOver is sent even when the work above
                    // threw.
                    invokeUpdateManagerImplMethod("UpdateOver", context);
                } catch (Exception e) {
                }
            }
        }.start();
    }

    public static void ManifestUpdate(Context context) {
        ComponentName cn = new ComponentName(context, UpdateReceiver.class);
        try {
            ActivityInfo activityInfo = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);

            if (activityInfo.metaData == null) {
                return;
            }
            // "updateItem" holds class names separated by semicolons, e.g. "a.B;c.D" gives two
            // classes, each handled on its own.
            String msg = activityInfo.metaData.getString("updateItem");

            if (msg != null) {
                String[] perUpdate = msg.split(";");
                Class<?> cls = null;
                Method getInstance = null;
                Object instance = null;
                Method update = null;
                for (String className : perUpdate) {
                    try {
                        // Each listed class must have a static getInstance(Context) and a public
                        // no-argument Update(); a class missing either is logged and skipped, and
                        // the loop goes on with the next name.
                        cls = Class.forName(className);
                        getInstance = cls.getMethod("getInstance", android.content.Context.class);
                        // getInstance is static, so the cls receiver passed to invoke is ignored.
                        instance = getInstance.invoke(cls, context);
                        update = cls.getMethod("Update");
                        update.invoke(instance);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    public static void ManifestUpdateSync(Context context) {
        ComponentName cn = new ComponentName(context, UpdateReceiver.class);
        try {
            ActivityInfo activityInfo = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);

            if (activityInfo.metaData == null) {
                return;
            }
            String msg = activityInfo.metaData.getString("updateItem");

            if (msg != null) {
                String[] perUpdate = msg.split(";");
                Class<?> cls = null;
                Method getInstance = null;
                Object instance = null;
                Method updateSync = null;
                for (String className : perUpdate) {
                    try {
                        cls = Class.forName(className);
                        getInstance = cls.getMethod("getInstance", android.content.Context.class);
                        instance = getInstance.invoke(cls, context);
                        // Same lookup as ManifestUpdate, but it calls UpdateSync(boolean) with
                        // false instead of Update().
                        updateSync = cls.getMethod("UpdateSync", boolean.class);
                        updateSync.invoke(instance, false);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    public static void UpdateSync(Context context) {
        if (DlMethod.IsNetworkAvailable(context) == false || allowUpdate(context) == false) {
            Log.v("COOL", "UpdateManager=>UpdateSync network unavailable || not allowUpdate");
            return;
        }
        // Unlike UpdateAsync, this runs on the calling thread and calls the no-argument update
        // methods, and UpdateOver is never sent.
        StatisticsUpdate.getInstance(context).Update();
        invokeUpdateManagerImplMethod("Update", context);

        ManifestUpdate(context);
    }

    public static boolean allowUpdate(final Context context) {

        try {
            // The impl's static allowUpdate(Context) decides whenever it can be reached.
            if (updateManagerImpl == null) {
                updateManagerImpl = Class.forName("cool.sdk.update.UpdateManagerImpl");
            }
            final Method allowUpdate = updateManagerImpl.getMethod("allowUpdate", android.content.Context.class);
            return (Boolean) allowUpdate.invoke(updateManagerImpl, context);
        } catch (Exception e) {
            // Fallback when the impl or its method is missing or fails: updates are allowed unless
            // the disclaimer class reports that a disclaimer still has to be shown.
            e.printStackTrace();
            // Disclaimer

            Class<?> disclaimerClass = null;
            Method disclaimerIsNeedShowDisclaimer = null;
            boolean isNeedShowDisclaimer = false;
            try {
                disclaimerClass = Class.forName("com.iLoong.launcher.desktop.Disclaimer");
                disclaimerIsNeedShowDisclaimer = disclaimerClass.getMethod("isNeedShowDisclaimer");
                isNeedShowDisclaimer = (Boolean) disclaimerIsNeedShowDisclaimer.invoke(disclaimerClass);
            } catch (Throwable e1) {
                e1.printStackTrace();
                // If the disclaimer check itself fails, the disclaimer counts as not needed, so
                // updates are allowed.
                isNeedShowDisclaimer = false;
                Log.v("COOL", "allowUpdate class or method NotFoundException");
            }

            return (isNeedShowDisclaimer == false);
        }
    }

    public static void invokeUpdateManagerImplMethod(String methodName, Context context) {

        try {
            if (updateManagerImpl == null) {
                updateManagerImpl = Class.forName("cool.sdk.update.UpdateManagerImpl");
            }
            final Method method = updateManagerImpl.getMethod(methodName, android.content.Context.class);
            // The method must be static and take exactly one Context; reflection errors, including
            // exceptions thrown inside the method, are only printed.
            method.invoke(updateManagerImpl, context);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * The elapsedRealtime at which onResume last started a background check; it is 0 until then.
     */
    private static long PerUpdateTime = 0;

    /**
     * The number of onResume calls that passed every check in the current uptime day; it is reset
     * when the day changes.
     */
    private static int UpdateCount = 0;

    /**
     * The uptime day that UpdateCount belongs to; -1 forces a reset on the first call.
     */
    private static long curDay = -1;

    public static void onResume(final Context context) {
        // The local is named Log, so inside this method Log.v goes to CoolLog, which writes only
        // when its logging is on.
        CoolLog Log = new CoolLog(context);
        // 不允许更新 则返回
        if (allowUpdate(context) == false) {
            Log.v("COOL", "Resume allowUpdate = false");
            return;
        }
        // 按天重置更新计数
        final long day = (SystemClock.elapsedRealtime() / (1000 * 24 * 60 * 60));
        if (day != curDay) {
            curDay = day;
            UpdateCount = 0;
        }
        long time = SystemClock.elapsedRealtime() - PerUpdateTime;
        // Prints minutes and seconds since the last check, e.g. 125,000 ms shows as "2:5".
        Log.v("COOL", "UpdateManagerImpl  Resume:UpdateCount=" + UpdateCount + " time=" + (time / (1000 * 60)) + ":"
                + ((time / 1000) % 60));
        // Skips when offline, after 10 counted calls in the day, or within 5 minutes of the last
        // check; while PerUpdateTime is still 0, the last test holds only in the first 5 minutes
        // after boot.
        if (DlMethod.IsNetworkAvailable(context) == false || UpdateCount >= 10
                || SystemClock.elapsedRealtime() - PerUpdateTime <= (1000 * 60 * 5)) {// 5 分钟
            return;
        }
        // The first call that passes the checks only counts; checks start from the second one, and
        // PerUpdateTime is set before the thread starts, so the 5-minute window starts at once.
        if (UpdateCount != 0) {
            PerUpdateTime = SystemClock.elapsedRealtime();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.v("COOL", "========== SystemClock.elapsedRealtime() ===========" + SystemClock.elapsedRealtime());
                        Log.v("COOL", "========== UpdateSync  and  checkCategoryRecommend ===========");

                        // On Wi-Fi this branch runs only while UpdateCount is below 4, which
                        // covers the second to fourth counted calls; later calls, or calls without
                        // Wi-Fi, take the else branch with its limit of 2 a day.
                        if (DlMethod.IsWifiConnected(context) == true && UpdateCount < 4) {
                            Log.v("COOL", "========== SystemClock.elapsedRealtime() ===========" + SystemClock.elapsedRealtime());
                            Log.v("COOL", "========== UpdateSync  and  checkCategoryRecommend ===========");
                            updateForSuccess(context, true);
                            StatisticsUpdate.getInstance(context).UpdateForSuccess(true);
                        }
                        // 非wifi时每天最多2次
                        else {
                            StatisticsUpdate statics = StatisticsUpdate.getInstance(context);
                            // The calendar day of year is kept in the statistics store, so this
                            // daily limit survives restarts, unlike UpdateCount; e.g. a stored day
                            // of 40 with today at 41 resets curDayUpdateCnt to 0.
                            long thisDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                            long curUpdateDay = statics.getLong("curUpdateDay", 0L);
                            long curDayUpdateCnt = statics.getLong("curDayUpdateCnt", 0L);
                            Log.v("COOL", "check Success: thisDay=" + thisDay + " curUpdateDay=" + curUpdateDay
                                    + " curDayUpdateCnt=" + curDayUpdateCnt);
                            if (curUpdateDay != thisDay) {
                                curUpdateDay = thisDay;
                                statics.setValue("curUpdateDay", curUpdateDay);
                                statics.setValue("curDayUpdateCnt", curDayUpdateCnt = 0);
                            }
                            // 只允许2次
                            if (curDayUpdateCnt < 2) {
                                // The count is stored before the work runs, so a check that then
                                // fails still uses up one of the two.
                                statics.setValue("curDayUpdateCnt", curDayUpdateCnt + 1);
                                updateForSuccess(context, true);
                                StatisticsUpdate.getInstance(context).UpdateForSuccess(true);

                            }
                        }
                        Log.v("ME_RTFSC", "UpdateManager.UpdateSync: UpdateCount:" + UpdateCount + "  PerUpdateTime:" + PerUpdateTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // The count rises after the checks pass, whether or not a thread was started.
        UpdateCount++;
    }

    public static void updateForSuccess(Context context, boolean needUpdateWhenDBnoSuccess) {
        ComponentName cn = new ComponentName(context, UpdateReceiver.class);

        try {
            ActivityInfo activityInfo = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
            if (activityInfo.metaData == null) {
                return;
            }
            String msg = activityInfo.metaData.getString("updateItem");
            Log.v("COOL", "msg = " + msg);
            if (msg != null) {
                String[] perUpdate = msg.split(";");
                Class<?> cls = null;
                Method getInstance = null;
                Object instance = null;
                Method update = null;
                for (String className : perUpdate) {
                    try {
                        cls = Class.forName(className);
                        getInstance = cls.getMethod("getInstance", android.content.Context.class);
                        instance = getInstance.invoke(cls, context);
                        // Each listed class needs a static getInstance(Context) and an
                        // UpdateForSuccess(boolean); any failure is printed and the loop goes on
                        // with the next class.
                        update = cls.getMethod("UpdateForSuccess", boolean.class);
                        update.invoke(instance, needUpdateWhenDBnoSuccess);

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
