/*
 * Checks how dl_db gives IDs and keeps records. Non-incremental inserts count down from -1 and
 * incremental ones count up from 0, each taking the first free ID on its side, and a URL already
 * stored is refused.
 */
package cool.sdk.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class dl_dbTest {

    static Integer insert(dl_db db, String url, boolean isInc) {
        dl_info info = new dl_info();
        info.setURL(url);
        return db.insertPkg(info, isInc);
    }

    @Test
    public void insertsWithFirstFreeIdOnEachSide() {
        dl_db db = new dl_db(RuntimeEnvironment.getApplication().getFilesDir() + "/dl", true);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < 6; i++) {
            ids.add(insert(db, "u" + i, i >= 3));
        }
        // Three non-incremental inserts get -1, -2, -3, and three incremental ones get 0, 1, 2.
        assertEquals("[-1, -2, -3, 0, 1, 2]", ids.toString());
        // A URL that is already stored gets null, whichever side is asked.
        assertNull(insert(db, "u0", true));

        db.deletePkg("u1");
        db.deletePkg("u4");
        // Deleting u1 freed -2, the first free ID below zero, so n1 takes it.
        assertEquals(Integer.valueOf(-2), insert(db, "n1", false));
        // Deleting u4 freed 1, and n4 takes it ahead of 3.
        assertEquals(Integer.valueOf(1), insert(db, "n4", true));

        dl_info info = db.getPkg("u5");
        info.setTotalBytes(10);
        info.setCurBytes(4);
        info.setFilePath("/f");
        info.setValue("k", "v");
        // updatePkg writes the changed fields back under the same URL and ID 2.
        db.updatePkg(info);
        dl_info read = db.getPkg("u5");
        assertEquals(2, read.getID());
        assertEquals(4, read.getCurBytes());
        assertEquals(10, read.getTotalBytes());
        assertEquals("/f", read.getFilePath());
        assertEquals("v", read.getValue("k"));
        assertEquals(6, db.getPkgList().size());
        assertNull(db.getPkg("u1"));
    }

}
