/*
 * Tests the update entry points under Robolectric by checking the order of entries in the static
 * calls list of UpdateManagerImpl. setUp names Item as the updateItem meta-data of UpdateReceiver,
 * resets allow and calls, points the statistics URL at a local server and adds one log entry. A
 * statistics upload shows up as the file posted, and tests wait for it with waitFor because it
 * finishes off the test thread.
 */
package cool.sdk.update;

import static cool.sdk.update.UpdateManagerImpl.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import cool.sdk.log.LogDB;
import cool.sdk.statistics.StatisticsUpdate;
import cool.sdk.statistics.StatisticsUpdateTest;
import cool.sdk.update.manager.UpdateReceiver;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /** An update class that the app lists in the updateItem meta-data. */
    public static class Item {
        /**
         * Each call gives a fresh Item; its methods only append their name and argument to calls,
         * which shows that the item was reached and with which flag.
         */
        public static Item getInstance(Context context) {
            return new Item();
        }

        public void Update() {
            calls.add("item.Update");
        }

        public void UpdateSync(boolean value) {
            calls.add("item.UpdateSync " + value);
        }

        public void UpdateForSuccess(boolean value) {
            calls.add("item.UpdateForSuccess " + value);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Context context = RuntimeEnvironment.getApplication();
    HttpServer server;
    File posted;

    @Before
    public void setUp() throws Exception {
        // The meta-data bundle is replaced and written back through the shadow package manager, so
        // a lookup of updateItem on UpdateReceiver finds Item.
        ActivityInfo receiver = context.getPackageManager().getReceiverInfo(new ComponentName(context, UpdateReceiver.class),
                PackageManager.GET_META_DATA);
        receiver.metaData = new Bundle();
        receiver.metaData.putString("updateItem", Item.class.getName());
        shadowOf(context.getPackageManager()).addOrUpdateReceiver(receiver);
        UpdateManagerImpl.allow = true;
        calls.clear();

        StatisticsUpdateTest.newProcess();
        // Port 0 gives a free port, which getAddress reads back for the URL; the server appends
        // each POST body to a file named after its path, so posted exists only after a post to
        // /stats.
        server = StubServer.start(0, tmp.getRoot());
        posted = new File(tmp.getRoot(), "stats");
        StatisticsUpdate.getInstance(context).setValue(StatisticsUpdate.urlKey,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/stats");
        LogDB.getInstance(context).AddItem(new JSONObject().put("a", 1));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Checks every 50 ms for at most 200 tries, about 10 seconds, then fails the assertion if the
     * condition is still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    void setNetwork(int type) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void updateRunsTheStatisticsTheHookAndTheItems() throws Exception {
        // The synchronous path is expected to record impl.Update and then item.Update before it
        // returns, while the statistics post finishes later.
        UpdateManager.UpdateSync(context);
        assertEquals(Arrays.asList("impl.Update", "item.Update"), calls);
        waitFor(() -> posted.exists());

        calls.clear();
        // Waiting for impl.UpdateOver first means the list is complete before it is compared.
        new UpdateReceiver().onReceive(context, new Intent());
        waitFor(() -> calls.contains("impl.UpdateOver"));
        assertEquals(Arrays.asList("impl.UpdateSync", "item.UpdateSync false", "impl.UpdateOver"), calls);
    }

    @Test
    public void updateIsSkippedWhenTheAppSaysNoOrWithoutNetwork() throws Exception {
        // Four attempts are made, two with allow false and two with no active network; together
        // they must leave only two impl.UpdateOver entries and no item calls.
        UpdateManagerImpl.allow = false;
        UpdateManager.UpdateSync(context);
        UpdateManager.UpdateAsync(context);
        UpdateManagerImpl.allow = true;
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UpdateManager.UpdateSync(context);
        UpdateManager.UpdateAsync(context);
        assertEquals(Arrays.asList("impl.UpdateOver", "impl.UpdateOver"), calls);
        // The pause gives any stray upload time to create posted before its absence is checked.
        Thread.sleep(200);
        assertFalse(posted.exists());
    }

    @Test
    public void resumeUpdatesEveryFiveMinutesAndOffWifiTwiceADay() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Six minutes is past the five-minute gap, so the interval check cannot block this resume.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        UpdateManager.onResume(context); // the first only counts
        Thread.sleep(200);
        assertTrue(calls.isEmpty());
        UpdateManager.onResume(context);
        waitFor(() -> posted.exists());
        assertEquals(Arrays.asList("item.UpdateForSuccess true"), calls);
        UpdateManager.onResume(context); // within 5 minutes: nothing

        // On mobile, i=0 expects 2 entries, i=1 expects 3, and i=2 still expects min(4,3)=3, so
        // the third mobile resume must add nothing.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        for (int i = 0; i < 3; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
            UpdateManager.onResume(context);
            int expected = Math.min(i + 2, 3); // off Wi-Fi, two a day
            waitFor(() -> calls.size() == expected);
        }
        // This pause lets a late extra update appear before the exact count of 3 is checked;
        // curDayUpdateCnt is expected to be 2 even though three updates ran.
        Thread.sleep(300);
        assertEquals(3, calls.size());
        assertEquals(Long.valueOf(2), StatisticsUpdate.getInstance(context).getLong("curDayUpdateCnt"));
    }

}
