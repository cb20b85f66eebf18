/*
 * Keeps two persistent collections of statistics records: a deduplicated list of JSON strings held
 * in the inherited store under jsonListKey, and a list of counted MyStaticsItem objects serialized
 * to a private file with a mirror copy on external storage. Every add or remove reads the whole
 * list, changes it in memory and writes the whole list back. Counted items merge by an identity
 * string that ignores count, so a repeated event raises a count instead of adding an entry.
 * Reading falls back from the private file to the external copy, then to an empty list.
 */
package cool.sdk.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import cool.sdk.db.DoubleBackUpDB;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogDB extends DoubleBackUpDB {
    public final String FILE_NAME = "MyLogStatics_LIST";

    private static String DBName = ".coolsdkStatics";
    private static String DBsuffix = ".db";

    Context context;

    /**
     * Lazily creates one shared instance; the context of the first caller is the one used, and
     * contexts passed later are ignored.
     */
    public static LogDB getInstance(Context ctx) {
        synchronized (LogDB.class) {
            if (instance == null) {
                instance = new LogDB(ctx);
            }
            return instance;
        }
    }

    static LogDB instance = null;

    public LogDB(Context ctx) {
        super(ctx, Environment.getExternalStorageDirectory() + "/cooee/launcher/.cool/statistics", "Statics", DBName + DBsuffix);

        // The private copy lives in the app's files directory and is always the first one read.
        privateDbPath = ctx.getFilesDir().getAbsolutePath() + "/" + FILE_NAME;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Package name, version name and FILE_NAME are joined with no separator, e.g. package
            // "a.b" with version "2.1" gives ".../statistics/a.b2.1MyLogStatics_LIST", so each app
            // version keeps its own external copy; if the package lookup fails the version part is
            // dropped.
            sdcardDbPath = Environment.getExternalStorageDirectory() + "/cooee/launcher/.cool/statistics" + "/" + pInfo.packageName
                    + pInfo.versionName + FILE_NAME;
        } catch (Exception e) {
            sdcardDbPath = Environment.getExternalStorageDirectory() + "/cooee/launcher/.cool/statistics" + "/" + ctx.getPackageName()
                    + FILE_NAME;
        }

    }

    public static final String jsonListKey = "jsonListKey";

    private List<String> getJsonList() {
        List<String> al = new ArrayList<String>();
        String jsonList = getString(jsonListKey);
        // A missing value yields an empty list; a value that fails to parse yields only the
        // entries read before the failure.
        if (jsonList == null) {
            return al;
        }

        try {
            JSONArray arr = new JSONArray(jsonList);
            for (int i = 0; i < arr.length(); i++) {
                al.add(arr.get(i).toString());
            }
            return al;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return al;
    }

    private void setJsonList(List<String> jsonList) {
        try {
            JSONArray arr = new JSONArray();
            for (String jsonStr : jsonList) {
                // Each string is parsed back into a JSONObject; if any one fails, setValue is
                // never reached and the stored list stays as it was.
                arr.put(new JSONObject(jsonStr));
            }
            setValue(jsonListKey, arr.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void AddItem(JSONObject json) {
        List<String> jsonList = getJsonList();
        // Duplicates are detected by exact string form, so the same object is stored only once.
        if (jsonList.contains(json.toString()) == false) {
            jsonList.add(json.toString());
            setJsonList(jsonList);
        }

    }

    public void AddItem(JSONArray arr) {
        try {
            List<String> jsonList = getJsonList();
            for (int i = 0; i < arr.length(); i++) {
                // Items already stored, or repeated within arr, are skipped; the list is written
                // once after the loop, and a failing element aborts the whole batch before
                // anything is saved.
                if (jsonList.contains(arr.getJSONObject(i).toString()) == false) {
                    jsonList.add(arr.getJSONObject(i).toString());
                }
            }
            setJsonList(jsonList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void RemoveItem(JSONObject json) {
        List<String> jsonList = getJsonList();
        // Only the first matching string is removed, and nothing is written when there was no
        // match.
        if (jsonList.contains(json.toString())) {
            jsonList.remove(json.toString());
            setJsonList(jsonList);
        }
    }

    public void RemoveItem(JSONArray arr) {
        try {
            List<String> jsonList = getJsonList();
            for (int i = 0; i < arr.length(); i++) {
                if (jsonList.contains(arr.getJSONObject(i).toString())) {
                    jsonList.remove(arr.getJSONObject(i).toString());
                }
            }
            setJsonList(jsonList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class MyStaticsItem implements Serializable {
        private static final long serialVersionUID = 3284322640743968626L;
        public String Action;
        public int h12;
        public String h13;
        public Integer h17;
        public int productId;
        public int productType;
        public int resId;
        public String packageName;
        public Integer code;
        public int count = 1;

        public MyStaticsItem() {
        }

        public MyStaticsItem(String _Action, int _h12, String _h13, Integer _h17, int _productId, int _productType, int _resId,
                String _packageName, Integer _code) {
            Action = _Action;
            h12 = _h12;
            h13 = _h13;
            h17 = _h17;
            productId = _productId;
            productType = _productType;
            resId = _resId;
            packageName = _packageName;
            code = _code;

        }

        /**
         * Equality compares only the identity strings, so two items that differ only in count are
         * equal; obj must be a MyStaticsItem for the cast to succeed.
         */
        @Override
        public boolean equals(Object obj) {
            MyStaticsItem item = (MyStaticsItem) obj;

            return toMyString().equals(item.toMyString());
        }

        /**
         * Concatenates the identifying fields in a fixed order, with null written as "null"; code
         * takes part only for the one Action value tested below, so for any other action two items
         * that differ only in code count as the same.
         */
        String toMyString() {
            StringBuilder builder = new StringBuilder();
            builder.append(Action).append(h12).append(h13).append(h17).append(productId).append(productType).append(resId)
                    .append(packageName);
            if ("3102".equals(Action)) {
                builder.append(code);
            }

            return builder.toString();
        }
    }

    public synchronized void AddStaticsItem(MyStaticsItem item) {
        List<MyStaticsItem> arr = getMyStaticsList(context);
        // indexOf uses equals, so a match means the same identity string; the stored item's count
        // then goes up by one whatever count the passed item carries, while a new item is stored
        // with its own count, which defaults to 1.
        int index = arr.indexOf(item);
        if (index != -1) {
            item = arr.get(index);
            item.count++;
        } else {
            arr.add(item);
        }
        setMyStaticsList(arr);
    }

    public synchronized void RemoveStaticsItem(MyStaticsItem item) {
        List<MyStaticsItem> arr = getMyStaticsList(context);
        // Removes the first equal entry whatever its count, and writes back only if something was
        // removed.
        if (arr.remove(item)) {
            setMyStaticsList(arr);
        }

    }

    public synchronized void RemoveStaticsList(List<MyStaticsItem> myList) {
        List<MyStaticsItem> arr = getMyStaticsList(context);

        for (MyStaticsItem item : myList) {
            int index = arr.indexOf(item);
            if (index != -1) {
                MyStaticsItem myItem = arr.get(index);
                // Counts are subtracted, e.g. stored 5 minus reported 3 leaves 2; the entry is
                // dropped only when the result is exactly 0.
                myItem.count = myItem.count - item.count;
                if (myItem.count == 0) {
                    arr.remove(index);
                }
            }
        }
        setMyStaticsList(arr);
    }

    public String privateDbPath;
    public String sdcardDbPath;

    public List<MyStaticsItem> getMyStaticsList(Context ctx) {
        // The private file wins; the external copy is read only when the private one is missing or
        // unreadable, and an empty list is returned when both fail, so callers never get null.
        List<MyStaticsItem> filelist = getMyStaticsListFromFile(privateDbPath);
        if (filelist == null) {
            filelist = getMyStaticsListFromFile(sdcardDbPath);
        }
        if (filelist == null) {
            filelist = new ArrayList<LogDB.MyStaticsItem>();
        }
        return filelist;
    }

    public void setMyStaticsList(List<MyStaticsItem> staticsList) {
        // The private file is always rewritten, and the external mirror only when IsCanUseSdCard
        // allows it.
        setMyStaticsListToFile(privateDbPath, staticsList);
        if (IsCanUseSdCard()) {
            setMyStaticsListToFile(sdcardDbPath, staticsList);
        }
    }

    // The classes that setMyStaticsListToFile writes; the sdcard copy can be written by other apps
    private static final List<String> STATICS_CLASSES = Arrays.asList(ArrayList.class.getName(), MyStaticsItem.class.getName(),
            Integer.class.getName(), Number.class.getName());

    @SuppressWarnings("unchecked")
    private static List<MyStaticsItem> getMyStaticsListFromFile(String filepath) {
        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(filepath);
            // resolveClass is consulted for each class descriptor in the stream; any name outside
            // STATICS_CLASSES throws before the class is loaded, so the whole read fails.
            ObjectInputStream oIn = new ObjectInputStream(fIn) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!STATICS_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName());
                    }
                    return super.resolveClass(desc);
                }
            };
            // Any failure, including a rejected class or a top-level object that is not a List,
            // ends in null, which tells getMyStaticsList to try the next source.
            return (List<LogDB.MyStaticsItem>) oIn.readObject();
        } catch (Exception e) {
        } finally {
            try {
                fIn.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    private static void setMyStaticsListToFile(String filepath, List<MyStaticsItem> staticsList) {
        ObjectOutputStream oOut = null;
        try {
            // The file is replaced rather than appended to, so it holds exactly the last list
            // written; errors are dropped silently.
            oOut = new ObjectOutputStream(new FileOutputStream(filepath));
            oOut.writeObject(staticsList);
            oOut.flush();

        } catch (Exception e) {
        } finally {
            try {
                oOut.close();
            } catch (Exception e) {
            }
        }
    }

}
