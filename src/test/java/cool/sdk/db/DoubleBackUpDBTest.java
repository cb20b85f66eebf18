/*
 * Checks that DoubleBackUpDB stores strings, ints and longs under string keys, gives defaults when
 * the stored type differs, and falls back to its sdcard copy once the private file is gone.
 */
package cool.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoubleBackUpDBTest {

    @Test
    public void keepsValuesInBothCopiesAndFallsBackToSdcard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DoubleBackUpDB db = new DoubleBackUpDB(RuntimeEnvironment.getApplication(),
                Environment.getExternalStorageDirectory() + "/backup", "cfg");
        db.setValue("s", "text");
        db.setValue("i", 7);
        db.setValue("l", 1L << 40);
        // The second setValue replaces 7 with 8.
        db.setValue("i", 8);
        assertEquals("text", db.getString("s"));
        assertEquals(Integer.valueOf(8), db.getInt("i"));
        assertEquals(Long.valueOf(1L << 40), db.getLong("l"));
        // The value under s is a string, so getLong returns the default 5.
        assertEquals(Long.valueOf(5), db.getLong("s", 5L));

        db.setValue("s", (String) null);
        assertNull(db.getString("s"));

        // The private copy is lost: the sdcard copy answers, only while storage is mounted.
        assertTrue(new File(db.privateDbPath).delete());
        // Only the sdcard copy remains, and it already holds 8 and the cleared s.
        assertEquals(Integer.valueOf(8), db.getInt("i"));
        assertNull(db.getString("s"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted no copy can be read, so the int is null.
        assertNull(db.getInt("i"));
    }

}
