/*
 * Reports whether external storage is mounted, by comparing Android's current storage state with
 * MEDIA_MOUNTED.
 */
package cool.sdk.common;

import android.os.Environment;

public class CoolSdk {

    /**
     * 判断是否有sdcard卡: true while external storage is mounted
     */
    public static boolean cooeeExistSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
