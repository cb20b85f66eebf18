/*
 * Uploads LogDB's items and statistics as one JSON POST, and removes what it sent from LogDB only
 * when the server answers 200. The server address and the last outcome sit in this class's own
 * DoubleBackUpDB store under urlKey and successKey. Update runs on the calling thread or on a new
 * one, and both paths end in the synchronized upload, which reads, posts and records the outcome.
 */
package cool.sdk.statistics;

import android.content.Context;
import android.os.Environment;

import cool.sdk.db.DoubleBackUpDB;
import cool.sdk.download.manager.DlMethod;
import cool.sdk.log.LogDB;
import cool.sdk.log.LogDB.MyStaticsItem;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传LogDB中的统计数据到统计服务器, 服务器收下后从LogDB中删除
 */
public class StatisticsUpdate extends DoubleBackUpDB {

    /**
     * 统计服务器地址的key, 由应用用setValue设置; 没有地址时不上传
     */
    public static final String urlKey = "urlKey";

    /**
     * 上次上传是否成功(1成功, 0失败)
     */
    static final String successKey = "successKey";

    Context context;

    /**
     * Shared per process and created under the class lock in getInstance; the constructor stays
     * public.
     */
    static StatisticsUpdate instance = null;

    public static StatisticsUpdate getInstance(Context ctx) {
        synchronized (StatisticsUpdate.class) {
            if (instance == null) {
                instance = new StatisticsUpdate(ctx);
            }
            return instance;
        }
    }

    public StatisticsUpdate(Context ctx) {
        super(ctx, Environment.getExternalStorageDirectory() + "/cooee/launcher/.cool/statistics", "StatisticsUpdate");
        context = ctx;
    }

    public void Update() {
        Update(false, false);
    }

    public void UpdateForSuccess(boolean needUpdateWhenDBnoSuccess) {
        Update(true, needUpdateWhenDBnoSuccess);
    }

    /**
     * @param sync
     *            true在当前线程上传, false在新线程上传
     * @param onlyWhenNoSuccess
     *            true时上次上传成功则不上传
     */
    public void Update(boolean sync, final boolean onlyWhenNoSuccess) {
        if (sync) {
            upload(onlyWhenNoSuccess);
        } else {
            // Each asynchronous call starts its own thread, and the caller gets no result.
            new Thread() {
                public void run() {
                    upload(onlyWhenNoSuccess);
                }
            }.start();
        }
    }

    /**
     * synchronized runs uploads on this instance one at a time, so two threads cannot read and
     * send the same LogDB contents together.
     */
    synchronized void upload(boolean onlyWhenNoSuccess) {
        String url = getString(urlKey);
        // With no address nothing is sent; with onlyWhenNoSuccess, a stored 1 also skips, while 0
        // or a missing value uploads.
        if (url == null || (onlyWhenNoSuccess && getInt(successKey, 0) == 1)) {
            return;
        }
        LogDB logDB = LogDB.getInstance(context);
        HttpURLConnection conn = null;
        try {
            JSONArray items = new JSONArray(logDB.getString(LogDB.jsonListKey, "[]"));
            List<MyStaticsItem> staticsList = logDB.getMyStaticsList(context);
            // Returns before connecting when there is nothing to send, leaving successKey
            // unchanged.
            if (items.length() == 0 && staticsList.isEmpty()) {
                return;
            }
            JSONArray statics = new JSONArray();
            for (MyStaticsItem item : staticsList) {
                JSONObject json = new JSONObject();
                // Every public field of MyStaticsItem becomes a JSON key holding its value, such
                // as Action and count.
                for (Field field : MyStaticsItem.class.getFields()) {
                    json.put(field.getName(), field.get(item));
                }
                statics.put(json);
            }
            byte[] body = new JSONObject().put("items", items).put("statics", statics).toString().getBytes("UTF-8");
            // The connect timeout is 10 s and the read timeout 60 s.
            conn = DlMethod.HttpPostEx(context, url, 10000, 60000, body, "Content-Type", "application/json");
            boolean success = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            if (success) {
                // Removes only what was read above, so entries added during the upload stay for
                // the next one.
                logDB.RemoveItem(items);
                logDB.RemoveStaticsList(staticsList);
            }
            // A non-200 answer stores 0, so the next UpdateForSuccess(true) tries again.
            setValue(successKey, success ? 1 : 0);
        } catch (Exception e) {
            setValue(successKey, 0);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
