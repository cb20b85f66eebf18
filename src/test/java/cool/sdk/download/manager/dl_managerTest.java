/*
 * Runs dl_manager against a local HTTP server that serves two seeded random files, a and b, plus a
 * /chunked/ route. Cb records each callback and releases a latch when the download ends, and
 * HeldCb blocks inside onUrl until its gate opens, which holds a task before it connects. Each
 * test uses fresh folders for downloads and records and 300 ms timeouts. tearDown stops every task
 * and the server.
 */
package cool.sdk.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class dl_managerTest {

    /** Records the callbacks; onFinish answers finish. */
    static class Cb extends dl_cb {
        /**
         * Names of the callbacks in the order they arrived, with results written as their enum
         * names.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * getCurBytes at each onDoing, used to show where a resumed download started.
         */
        final List<Long> doingBytes = new ArrayList<Long>();
        /**
         * Released once, by onSuccess or onFail.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * What onFinish answers; any value other than OK makes the manager fail the task.
         */
        dl_result finish = dl_result.OK;
        dl_result result;
        /**
         * The thread that delivered the final callback, compared with the test thread when a
         * Handler is used.
         */
        Thread thread;

        public void onStart(dl_info info) throws Exception {
            events.add("start");
        }

        public void onDoing(dl_info info) {
            events.add("doing");
            doingBytes.add(info.getCurBytes());
        }

        public dl_result onFinish(dl_info info) {
            return finish;
        }

        public void onSuccess(dl_info info) {
            // Routes success through onFail with OK, so one latch and one record serve both
            // outcomes.
            onFail(dl_result.OK, info);
        }

        public void onFail(dl_result result, dl_info info) {
            events.add(result.toString());
            this.result = result;
            thread = Thread.currentThread();
            done.countDown();
        }

        dl_result await() throws InterruptedException {
            // Fails the test if no result comes within 20 s.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return result;
        }
    }

    /** Holds its download before it connects, until the gate opens. */
    static class HeldCb extends Cb {
        final CountDownLatch gate = new CountDownLatch(1);

        protected String onUrl(dl_info info) throws Exception {
            // Blocks the download thread until the test opens the gate.
            gate.await();
            return info.getURL();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Context context = RuntimeEnvironment.getApplication();
    HttpServer server;
    String base;
    File downloads;
    dl_manager manager;
    /**
     * 300 KB and 100 KB, large enough that a download sends several onDoing calls.
     */
    byte[] a = new byte[300 * 1024];
    byte[] b = new byte[100 * 1024];

    @Before
    public void setUp() throws Exception {
        File served = tmp.newFolder("served");
        // Fixed seeds give the same bytes on every run.
        new Random(1).nextBytes(a);
        new Random(2).nextBytes(b);
        Files.write(new File(served, "a").toPath(), a);
        Files.write(new File(served, "b").toPath(), b);
        // Port 0 lets the system pick a free port, read back from getAddress below.
        server = StubServer.start(0, served);
        // With no Content-Length the body comes chunked, of unknown length: b, or an error.
        server.createContext("/chunked/", exchange -> {
            // A path ending in ok gets 200 and b's bytes; any other path gets 500 and an empty
            // body.
            boolean ok = exchange.getRequestURI().getPath().endsWith("ok");
            // A length of 0 makes HttpServer send the body chunked, with no Content-Length.
            exchange.sendResponseHeaders(ok ? 200 : 500, 0);
            exchange.getResponseBody().write(ok ? b : new byte[0]);
            exchange.close();
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        downloads = tmp.newFolder("downloads");
        manager = new dl_manager(context);
        manager.setDataBasePath(tmp.newFolder("db").getPath());
        manager.setDownloadPath(downloads.getPath());
        // Short timeouts make failing downloads end quickly.
        manager.setConnectTimeout(300);
        manager.setReadTimeout(300);
    }

    @After
    public void tearDown() {
        manager.stopAllTask();
        server.stop(0);
    }

    dl_task task(String name, String path, Cb cb) {
        dl_task task = new dl_task();
        task.setUrl(base + name);
        task.setPath(path);
        // Adding the hashCode gives each Cb its own callback key, so two callbacks on the same URL
        // do not share one key.
        task.setCallback(name + cb.hashCode(), cb);
        return task;
    }

    dl_result download(String name, String path, Cb cb) throws Exception {
        assertEquals(dl_result.OK, manager.startTask(task(name, path, cb)));
        return cb.await();
    }

    @Test
    public void downloadsToTheDownloadFolderOrTheTaskPath() throws Exception {
        Cb cb = new Cb();
        assertEquals(dl_result.OK, download("a", null, cb));
        assertEquals(Arrays.asList("start", "doing"), cb.events.subList(0, 2));
        assertEquals("OK", cb.events.get(cb.events.size() - 1));
        // With no task path, the file is named by the MD5 of its URL inside the download folder.
        File file = new File(downloads, DlMethod.MD5(base + "a"));
        assertArrayEquals(a, Files.readAllBytes(file.toPath()));
        dl_info info = manager.getTaskInfo(base + "a", true);
        assertTrue(info.IsDownloadSuccess());
        assertEquals(file.getPath(), info.getFilePath());

        // The sub folder does not exist yet, so the download has to create it.
        File path = new File(tmp.getRoot(), "sub/b.bin");
        assertEquals(dl_result.OK, download("b", path.getPath(), new Cb()));
        assertArrayEquals(b, Files.readAllBytes(path.toPath()));

        // A chunked body of unknown length still completes and replaces the same file with b.
        assertEquals(dl_result.OK, download("chunked/ok", path.getPath(), new Cb()));
        assertArrayEquals(b, Files.readAllBytes(path.toPath()));
    }

    @Test
    public void failsWithTheResultOfEachCause() throws Exception {
        // A missing file and a 500 answer both end in FAIL_EXCEPTION.
        assertEquals(dl_result.FAIL_EXCEPTION, download("missing", null, new Cb()));
        assertEquals(dl_result.FAIL_EXCEPTION, download("chunked/error", null, new Cb()));

        Cb refusing = new Cb();
        // Any non-OK answer from onFinish comes back as FAIL_FINISH, here even though FAIL_HASH
        // was returned.
        refusing.finish = dl_result.FAIL_HASH;
        assertEquals(dl_result.FAIL_FINISH, download("a", null, refusing));

        // With no active network the task fails with FAIL_NET.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(dl_result.FAIL_NET, download("b", null, new Cb()));
    }

    /** A record with half the bytes and a file that holds firstHalf: the rest comes by Range. */
    Cb resume(byte[] firstHalf) throws Exception {
        // The partial file holds firstHalf, and the stored record says half of a's 300 KB arrived.
        File file = new File(tmp.getRoot(), "half");
        Files.write(file.toPath(), firstHalf);
        dl_info info = new dl_info();
        info.setURL(base + "a");
        info.setID(0);
        info.setFilePath(file.getPath());
        info.setTotalBytes(a.length);
        info.setCurBytes(firstHalf.length);
        // The record carries the MD5 of the whole served file, which the finished file has to
        // match.
        info.setMD5(DlMethod.getMD5String(new File(tmp.getRoot(), "served/a").getPath()));
        manager.updateTaskInfo(info);
        Cb cb = new Cb();
        assertEquals(dl_result.OK, manager.startTask(task("a", null, cb)));
        cb.await();
        return cb;
    }

    @Test
    public void resumesAPartialFileAndChecksItsMd5() throws Exception {
        Cb cb = resume(Arrays.copyOf(a, a.length / 2));
        assertEquals(dl_result.OK, cb.result);
        // The first progress report is already past the half, so the download resumed instead of
        // starting from 0.
        assertTrue(cb.doingBytes.get(0) > a.length / 2);
        assertArrayEquals(a, Files.readAllBytes(new File(tmp.getRoot(), "half").toPath()));

        // A first half of zeros gives a file whose MD5 differs from the served one, so the task
        // ends in FAIL_HASH.
        assertEquals(dl_result.FAIL_HASH, resume(new byte[a.length / 2]).result);
    }

    @Test
    public void queuesPastMaxConnectionsAndRefusesPastMaxTasks() throws Exception {
        // One download may run at a time, and at most two tasks may be listed.
        manager.setMaxConnectionCount(1);
        manager.setMaxTaskCount(2);
        HeldCb first = new HeldCb();
        Cb second = new Cb();
        // joined shares first's URL and so joins first's task; whichever onUrl runs first holds
        // the download.
        HeldCb joined = new HeldCb(); // whichever onUrl runs first holds the download
        assertEquals(dl_result.OK, manager.startTask(task("a", null, first)));
        assertEquals(dl_result.OK, manager.startTask(task("b", null, second)));
        // The single connection is held by a, so b waits.
        assertEquals(dl_info.DOWNLOAD_STATE_TYPE_KEY_WAIT, manager.getTaskInfo(base + "b", false).getDownloadState());
        // Two tasks are listed, so a third is refused with FULL.
        assertEquals(dl_result.FULL, manager.startTask(task("c", null, new Cb())));
        // The URL already has a task, so EXISTS is returned and no task is added, yet joined still
        // gets the result.
        assertEquals(dl_result.EXISTS, manager.startTask(task("a", null, joined)));
        assertEquals(2, manager.getTaskCount());

        // Both gates have to open, since either onUrl may be the one holding the download.
        first.gate.countDown();
        joined.gate.countDown();
        assertEquals(dl_result.OK, first.await());
        assertEquals(dl_result.OK, joined.await());
        // second finishes only after a has freed the connection.
        assertEquals(dl_result.OK, second.await());
    }

    @Test
    public void handlerDeliversCallbacksOnTheMainThread() throws Exception {
        // With a Handler, callbacks are posted to the main looper instead of running on the
        // download thread.
        manager.setUseHandler(true);
        Cb cb = new Cb();
        assertEquals(dl_result.OK, manager.startTask(task("b", null, cb)));
        for (int i = 0; i < 200 && cb.result == null; i++) {
            Thread.sleep(50);
            // Robolectric runs posted messages only when the main looper is idled, so the loop
            // drives it, for at most 200 × 50 ms = 10 s.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(dl_result.OK, cb.result);
        // Under Robolectric the test thread is the main thread.
        assertSame(Thread.currentThread(), cb.thread);
    }

    @Test
    public void stopsOneOrAllTasks() throws Exception {
        // Stopping a URL with no task gives NOT_EXISTS.
        assertEquals(dl_result.NOT_EXISTS, manager.stopTask(base + "x"));

        HeldCb held = new HeldCb();
        manager.startTask(task("a", null, held));
        // A held task can be stopped before it connects, which removes it from the count.
        assertEquals(dl_result.OK, manager.stopTask(base + "a"));
        assertEquals(0, manager.getTaskCount());
        // Opens the gate so the held thread can end.
        held.gate.countDown();

        assertEquals(dl_result.OK, download("b", null, new Cb()));
        File file = new File(manager.getTaskInfo(base + "b", false).getFilePath());
        // With true, stopping also deletes the downloaded file and the stored record.
        manager.stopTask(base + "b", true);
        assertFalse(file.exists());
        assertNull(manager.getTaskInfo(base + "b", false));

        manager.startTask(task("a", null, new HeldCb()));
        manager.startTask(task("b", null, new HeldCb()));
        manager.stopAllTask();
        assertEquals(0, manager.getTaskCount());
    }

    @Test
    public void taskInfoResetsTheBytesOfABrokenFile() throws Exception {
        assertEquals(dl_result.OK, download("b", null, new Cb()));
        String url = base + "b";
        dl_info info = manager.getTaskInfo(url, true);
        File file = new File(info.getFilePath());

        // A wrong MD5 counts only when the check is asked for with true; false still reports all
        // of b's bytes.
        info.setMD5("0");
        manager.updateTaskInfo(info);
        assertEquals(b.length, manager.getTaskInfo(url, false).getCurBytes());
        assertEquals(0, manager.getTaskInfo(url, true).getCurBytes());

        info.setCurBytes(b.length);
        manager.updateTaskInfo(info);
        Files.write(file.toPath(), a);
        // The file now holds a's 300 KB while the record says b's 100 KB, and even without the MD5
        // check the bytes go back to 0.
        assertEquals(0, manager.getTaskInfo(url, false).getCurBytes());

        info.setCurBytes(b.length);
        manager.updateTaskInfo(info);
        assertTrue(file.delete());
        // A deleted file also resets the bytes to 0, while the record stays listed.
        assertEquals(0, manager.getTaskInfo(url, false).getCurBytes());
        assertEquals(url, manager.getTaskList().get(0).getURL());
    }
}
