/*
 * Checks that LogDB keeps JSON items and counted statistics items across new instances. Duplicate
 * statistics items add to one count, and removing them takes that count away until an item reaches
 * zero and disappears. A file that holds some other list gives no items.
 */
package cool.sdk.log;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cool.sdk.log.LogDB.MyStaticsItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogDBTest {

    static MyStaticsItem item(String action, Integer code) {
        // Fixed fields, so only the action and the code tell items apart.
        return new MyStaticsItem(action, 1, "h13", null, 2, 3, 4, "pkg", code);
    }

    @Test
    public void keepsItemsAndCountedStaticsAcrossRestarts() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        LogDB db = new LogDB(ctx);
        JSONObject a = new JSONObject().put("a", 1);
        JSONObject b = new JSONObject().put("b", 2);
        db.AddItem(a);
        // Adding an array appends each element, so a is stored twice.
        db.AddItem(new JSONArray().put(a).put(b));
        db.AddStaticsItem(item("3101", 1));
        db.AddStaticsItem(item("3101", 2)); // the code counts only for action 3102
        db.AddStaticsItem(item("3102", 1));
        db.AddStaticsItem(item("3102", 2));

        LogDB again = new LogDB(ctx);
        // A new instance reads everything back from the stored file.
        assertEquals(new JSONArray().put(a).put(b).toString(), again.getString(LogDB.jsonListKey));
        List<MyStaticsItem> list = again.getMyStaticsList(ctx);
        assertEquals(3, list.size());
        // Both 3101 items became one item with count 2, and 3102 with codes 1 and 2 stay as two
        // items.
        assertEquals(2, list.get(0).count);

        // A sent list takes its counts away; an item at 0 goes.
        again.RemoveStaticsList(Arrays.asList(item("3101", null), item("3102", 1)));
        // Removing the 3102 item with code 2 drops it to 0, so it goes; one 3101 remains with
        // count 1.
        again.RemoveStaticsItem(item("3102", 2));
        list = again.getMyStaticsList(ctx);
        assertEquals(1, list.size());
        assertEquals(1, list.get(0).count);

        // Removing an object or an array removes those items, emptying the list.
        again.RemoveItem(a);
        again.RemoveItem(new JSONArray().put(b));
        assertEquals("[]", again.getString(LogDB.jsonListKey));

        // Without the private file the sdcard copy is read, but only as a list of MyStaticsItem.
        new File(again.privateDbPath).delete();
        new File(again.sdcardDbPath).getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(again.sdcardDbPath))) {
            // The file holds a list of Date, not of MyStaticsItem, so reading it gives an empty
            // list.
            out.writeObject(new ArrayList<Object>(Arrays.asList(new Date())));
        }
        assertEquals(0, again.getMyStaticsList(ctx).size());
    }

}
