/*
 * Mirrors log messages to logcat and appends them to a text file on external storage, but only
 * when logging is switched on by setEnableLog or by a marker file. The constructor fixes one file
 * path for the whole process the first time any instance is created, and every later v call
 * appends to that same file.
 */
package cool.sdk.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cool.sdk.common.CoolSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 统计写日志,输出到sdcard某目录<br>
 * 用这类代替android自带的Log类来写log
 */
public class CoolLog {

    /**
     * 是否输出log,由setEnableLog设置
     */
    private static boolean bEnableLog = false;

    /**
     * log输出文件路径
     */
    static String filePath;

    /**
     * 判断是否存在/sdcard/cooee/ME_CFG文件来确定是否输出log
     */
    private static Boolean bExistsLog = null;

    /**
     * 设置是否输出log; 存在/sdcard/cooee/ME_CFG文件时也会输出log
     *
     * @param enableLog
     *            true输出log, false不输出
     */
    public static void setEnableLog(boolean enableLog) {
        // The flag is static, so it takes effect for all instances at once; either this flag or
        // the marker file is enough to turn logging on.
        bEnableLog = enableLog;
    }

    /**
     * 统计类写LOG日志类，用context来创建此对象
     *
     * @param ctx
     */
    public CoolLog(Context ctx) {
        try {
            synchronized (CoolLog.class) {
                // Only the first construction in the process sets the path, so all instances share
                // one file named by the package and the moment of that first construction.
                if (filePath == null) {
                    filePath = Environment.getExternalStorageDirectory() + "/cooee/launcher/.cool/Log" + "/" + ctx.getPackageName()
                            + "/" + (new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")).format(new Date()) + ".txt";
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 输出到log和sdcard的某特定文件中,代替android自带的Log.v函数
     *
     * @param TAG
     * @param msg
     */
    public synchronized void v(String TAG, String msg) {
        PrintStream out = null;
        if (bExistsLog == null) {
             // The marker file is checked only once and the result is cached, so creating or
             // deleting it later has no effect until the process restarts.
             bExistsLog = new File("/sdcard/cooee/ME_CFG").exists();
        }
        if (bEnableLog || bExistsLog) {
            try {
                Log.v(TAG, msg);
                if (CoolSdk.cooeeExistSDCard()) {// 判断是否有sdcard卡
                    // xxx/xxx/xxx/xxx_xx_xx_xx_xx_xx.txt
                    new File(filePath.substring(0, filePath.lastIndexOf("/"))).mkdirs();
                    // The file is opened in append mode and closed after each message, so every
                    // call reopens it and earlier entries are kept.
                    out = new PrintStream(new FileOutputStream(filePath, true));
                    StringBuffer logMsg = new StringBuffer();
                    // Each entry is one line made of timestamp, tab, TAG, tab, message and a CRLF
                    // ending.
                    logMsg.append((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date())).append("\t").append(TAG)
                            .append("\t").append(msg).append("\r\n");
                    out.write(logMsg.toString().getBytes());
                    out.flush();
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ei) {
                }
            }
        }
    }

}
