/*
 * Starts an asynchronous update through UpdateManager on every broadcast it receives; it never
 * reads the intent's action or extras.
 */
package cool.sdk.update.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cool.sdk.update.UpdateManager;

/**
 * Registered in the manifest; the app lists its update classes in this receiver's "updateItem"
 * meta-data, which UpdateManager reads.
 */
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateManager.UpdateAsync(context);
    }

}
