// Stand-in for the app store's update service (Play Core), which this machine does not have:
// only the members SaleActivity calls. It reports no update unless a test sets one available.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    /** UPDATE_NOT_AVAILABLE (1) until a test's own call sets UPDATE_AVAILABLE (2). */
    private static int availability = 1;

    public static void setUpdateAvailableForTest(boolean available) {
        availability = available ? 2 : 1;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<AppUpdateInfo>(new AppUpdateInfo(availability));
    }

    /** Opens the store's page for the app; its result comes back with the caller's request code. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (info.updateAvailability() != 2) {
            return false;
        }
        // Play Core runs its own in-app update flow of the given updateType; this ignores
        // updateType and opens the store listing.
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())), requestCode);
        return true;
    }
}
