/*
 * Runs the library end to end under Robolectric against the server named by -Dserver. It downloads
 * the file named by -Dfile and prints each callback with its byte counts. It then stores a log
 * item and a statistics item and runs an update that uploads them. Both the download and the
 * upload run off the test thread, so the test waits on a latch for the first and polls LogDB for
 * the second.
 */
package cool.sdk;

import android.content.Context;

import cool.sdk.download.manager.dl_cb;
import cool.sdk.download.manager.dl_info;
import cool.sdk.download.manager.dl_manager;
import cool.sdk.download.manager.dl_result;
import cool.sdk.download.manager.dl_task;
import cool.sdk.log.LogDB;
import cool.sdk.statistics.StatisticsUpdate;
import cool.sdk.update.UpdateManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: plays an app on Robolectric. With the stand-in server running, it
 * downloads -Dfile from -Dserver, records statistics and runs an update that uploads them:
 * mvn -q test -Dtest=Example -Dserver=http://127.0.0.1:8080 -Dfile=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static void print(String event, dl_info info) {
        System.out.println(event + " " + info.getCurBytes() + "/" + info.getTotalBytes() + " bytes");
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server");
        // Counted down by onSuccess or onFail, whichever ends the download.
        final CountDownLatch done = new CountDownLatch(1);

        dl_manager manager = new dl_manager(context);
        manager.setDataBasePath(context.getFilesDir().getPath());
        manager.setDownloadPath("target/example");
        dl_task task = new dl_task();
        task.setUrl(server + "/" + System.getProperty("file"));
        // The string is the key under which this callback is registered on the task.
        task.setCallback("example", new dl_cb() {
            public void onStart(dl_info info) {
                print("onStart", info);
            }

            public void onDoing(dl_info info) {
                print("onDoing", info);
            }

            public void onSuccess(dl_info info) {
                print("onSuccess " + info.getFilePath(), info);
                done.countDown();
            }

            public void onFail(dl_result result, dl_info info) {
                print("onFail " + result, info);
                done.countDown();
            }
        });
        System.out.println("startTask " + manager.startTask(task));
        // Waits at most 60 s, and goes on even if no callback arrived.
        done.await(60, TimeUnit.SECONDS);

        LogDB logDB = LogDB.getInstance(context);
        logDB.AddItem(new JSONObject().put("event", "example"));
        logDB.AddStaticsItem(new LogDB.MyStaticsItem("3101", 1, null, null, 1, 1, 1, context.getPackageName(), null));
        // The statistics go to /stats on the same server.
        StatisticsUpdate.getInstance(context).setValue(StatisticsUpdate.urlKey, server + "/stats");
        UpdateManager.UpdateSync(context);
        // The upload runs on its own thread.
        for (int i = 0; i < 100 && !logDB.getMyStaticsList(context).isEmpty(); i++) {
            Thread.sleep(100);
        }
        // getString returns the remaining JSON item list as text.
        System.out.println("LogDB after the update: items " + logDB.getString(LogDB.jsonListKey) + ", statics "
                + logDB.getMyStaticsList(context).size());
    }

}
