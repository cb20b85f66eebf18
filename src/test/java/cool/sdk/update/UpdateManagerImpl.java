/*
 * Supplies static allowUpdate, Update, UpdateSync and UpdateOver methods that tests use to steer
 * and observe UpdateManager. allowUpdate answers the allow flag, and the other three record their
 * names in calls.
 */
package cool.sdk.update;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's hook, which UpdateManager loads by name: answers allowUpdate, records what it is told. */
public class UpdateManagerImpl {

    /**
     * Set by tests to allow or refuse updates.
     */
    static boolean allow = true;
    /**
     * Copy-on-write, so callbacks on other threads can add while a test reads.
     */
    static final List<String> calls = new CopyOnWriteArrayList<String>();

    public static boolean allowUpdate(Context context) {
        return allow;
    }

    public static void Update(Context context) {
        calls.add("impl.Update");
    }

    public static void UpdateSync(Context context) {
        calls.add("impl.UpdateSync");
    }

    public static void UpdateOver(Context context) {
        calls.add("impl.UpdateOver");
    }

}
