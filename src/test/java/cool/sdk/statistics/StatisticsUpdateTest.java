/*
 * Checks a whole StatisticsUpdate round: LogDB's items and merged statistics are posted to a local
 * server, and are cleared only after it accepts them. UpdateForSuccess(true) sends nothing after a
 * success, and after a failed upload it sends what LogDB kept. newProcess clears both singletons
 * first, so the test starts with fresh stores.
 */
package cool.sdk.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import cool.sdk.log.LogDB;
import cool.sdk.log.LogDB.MyStaticsItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsUpdateTest {

    /** The stores are kept per process; each test has a new app with new folders. */
    public static void newProcess() throws Exception {
        // LogDB's instance field is private, so reflection clears it.
        Field logDB = LogDB.class.getDeclaredField("instance");
        logDB.setAccessible(true);
        logDB.set(null, null);
        StatisticsUpdate.instance = null;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Context context = RuntimeEnvironment.getApplication();

    StatisticsUpdate pointAtNewServer() throws Exception {
        // Each server writes what it is sent into the temporary folder, where the test reads the
        // stats file line by line, one line per upload.
        HttpServer server = StubServer.start(0, tmp.getRoot());
        StatisticsUpdate statistics = StatisticsUpdate.getInstance(context);
        statistics.setValue(StatisticsUpdate.urlKey, "http://127.0.0.1:" + server.getAddress().getPort() + "/stats");
        return statistics;
    }

    @Test
    public void uploadsWhatLogDbHoldsAndKeepsItWhenTheUploadFails() throws Exception {
        newProcess();
        LogDB logDB = LogDB.getInstance(context);
        logDB.AddItem(new JSONObject().put("a", 1));
        logDB.AddItem(new JSONObject().put("b", 2));
        logDB.AddStaticsItem(new MyStaticsItem("3101", 1, "h13", null, 2, 3, 4, "pkg", null));
        // The same item twice is uploaded as one item with count 2.
        logDB.AddStaticsItem(new MyStaticsItem("3101", 1, "h13", null, 2, 3, 4, "pkg", null));
        StatisticsUpdate statistics = pointAtNewServer();
        File posted = new File(tmp.getRoot(), "stats");

        // Runs the upload on this thread, so its results can be checked right after.
        statistics.Update(true, false);
        List<String> lines = Files.readAllLines(posted.toPath());
        assertEquals(1, lines.size());
        JSONObject body = new JSONObject(lines.get(0));
        assertEquals("[{\"a\":1},{\"b\":2}]", body.getJSONArray("items").toString());
        JSONObject item = body.getJSONArray("statics").getJSONObject(0);
        assertEquals("3101", item.getString("Action"));
        assertEquals(2, item.getInt("count"));
        assertEquals("[]", logDB.getString(LogDB.jsonListKey));
        assertTrue(logDB.getMyStaticsList(context).isEmpty());

        // After a success, UpdateForSuccess(true) sends nothing.
        logDB.AddItem(new JSONObject().put("c", 3));
        // The last upload succeeded, so nothing is sent and c stays in LogDB.
        statistics.UpdateForSuccess(true);
        assertEquals(1, Files.readAllLines(posted.toPath()).size());

        // No server: LogDB keeps everything, and the next UpdateForSuccess(true) sends.
        statistics.setValue(StatisticsUpdate.urlKey, "http://127.0.0.1:1/stats");
        statistics.Update(true, false);
        assertEquals("[{\"c\":3}]", logDB.getString(LogDB.jsonListKey));
        // Points at a new server, which writes to the same stats file; the stored 0 lets
        // UpdateForSuccess(true) send c.
        pointAtNewServer().UpdateForSuccess(true);
        assertEquals(2, Files.readAllLines(posted.toPath()).size());
        assertEquals("[]", logDB.getString(LogDB.jsonListKey));
    }

}
