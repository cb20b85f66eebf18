/*
 * Checks that CoolLog writes to a log file under the external storage's
 * cooee/launcher/.cool/Log/cool.sdk folder only while logging is enabled. Each enabled line ends
 * with the tag and the message, separated by tabs, and is also sent to Android's log.
 */
package cool.sdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoolLogTest {

    @Test
    public void writesTaggedLineToDatedFileOnlyWhileEnabled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CoolLog.filePath = null; // the path is kept for the process; this test's storage is new
        CoolLog log = new CoolLog(RuntimeEnvironment.getApplication());
        File file = new File(CoolLog.filePath);
        assertTrue(file.getParent().equals(Environment.getExternalStorageDirectory() + "/cooee/launcher/.cool/Log/cool.sdk"));

        log.v("TAG", "off");
        // With logging off the file is not even created.
        assertFalse(file.exists());

        CoolLog.setEnableLog(true);
        try {
            log.v("TAG", "on");
        } finally {
            // Turns logging back off even if writing fails, so later tests start disabled.
            CoolLog.setEnableLog(false);
        }
        String text = new String(Files.readAllBytes(file.toPath()));
        // Every line ends with a tab, the tag, a tab, the message and CRLF.
        assertTrue(text.endsWith("\tTAG\ton\r\n"));
        assertFalse(text.contains("off"));
        assertEquals("on", ShadowLog.getLogsForTag("TAG").get(0).msg);
    }

}
