/*
 * Covers board behaviour beyond a single sale: the idle reminder's sound and dialog and what
 * logout does to its task, the in-app update prompt, the board rebuilt on rotation, and the
 * drawer's device ID and exit entry under restricted mode. Private fields such as idleTask are
 * reached by reflection, and tests that need a logged-in staff member borrow
 * StaffSellingTest.loggedInBoard.
 */
package com.sydefen.apps.activeselling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Idle reminder, app update, rotation and drawer. */
public class SaleActivityTest extends BackOfficeTestCase {
    @Test
    public void idleReminder() throws Exception {
        final List<DataSource> sounds = new ArrayList<DataSource>();
        // Every data source given to a media player is recorded so the test can check which sound
        // was played; returning a default MediaInfo lets the shadow player accept any source.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                sounds.add(source);
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        SaleActivity activity = StaffSellingTest.loggedInBoard();
        ((TimerTask) ReflectionHelpers.getField(activity, "idleTask")).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The reminder plays the default notification sound, matched by its data source.
        assertTrue(sounds.contains(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))));
        assertEquals(activity.getString(R.string.sale_reminder_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        activity.findViewById(R.id.logoutButton).performClick();
        clickYes(ShadowAlertDialog.getLatestAlertDialog());
        // A task that is still scheduled would be cancelled here for the first time.
        assertFalse(((TimerTask) ReflectionHelpers.getField(activity, "idleTask")).cancel());
    }

    @Test
    public void appUpdate() {
        signIn(QR_DEVICE, QR_KEY);
        SaleActivity activity = Robolectric.buildActivity(SaleActivity.class).setup().get();
        // With no update available, creating the activity starts nothing for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The switch stays on for every activity created until the finally block resets it, which
        // keeps it from reaching later tests.
        AppUpdateManager.setUpdateAvailableForTest(true);
        try {
            activity = Robolectric.buildActivity(SaleActivity.class).setup().get();
            // The update flow is started with request code 1000, and receiving RESULT_CANCELED for
            // it starts the same flow again, so cancelling leads straight back to the prompt.
            assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), Activity.RESULT_CANCELED, null);
            assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        } finally {
            AppUpdateManager.setUpdateAvailableForTest(false);
        }
    }

    @Test
    public void rotation() throws Exception {
        SaleActivity activity = StaffSellingTest.loggedInBoard();
        View portraitBoard = activity.findViewById(R.id.tablelayout_1);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // onConfigurationChanged is called directly and the activity is not recreated, yet it
        // inflates a new board, so the table view differs afterwards while all four items stay
        // bound.
        activity.onConfigurationChanged(landscape);
        assertNotSame(portraitBoard, activity.findViewById(R.id.tablelayout_1));
        assertEquals(4, board(activity).size());

        // Finding the slot by name keeps the test independent of where items are placed.
        int slot = slotOf(activity, "Kaffee");
        SwipeTouchListenerTest.swipe(view(activity, "product_" + slot + "_image"), 0, -200);
        SwipeTouchListenerTest.swipe(view(activity, "product_" + slot + "_image"), 200, 0);
        // After a vertical and then a horizontal swipe on the item's image, the counts read one
        // sale and no no-sale, so swipes are still handled on the rebuilt layout.
        assertEquals("1 0", text(activity, "productstats_sale_" + slot) + " " + text(activity, "productstats_nosale_" + slot));
    }

    @Test
    public void drawer() throws Exception {
        // Writing the PIN straight into its preferences turns restricted mode on without going
        // through the dialog.
        storePin("1234");
        SaleActivity activity = openBoard(QR_DEVICE, QR_KEY);
        // The drawer shows the signed-in device ID after a "Device-ID: " prefix.
        assertEquals("Device-ID: " + QR_DEVICE, text(activity, "show_device_id"));
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exit_app, 0);
        // With a PIN stored, the exit entry is refused with the restricted-mode toast; once the
        // PIN is emptied, the same entry finishes a new activity.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.restricted_mode_active), ShadowToast.getTextOfLatestToast());

        storePin("");
        activity = Robolectric.buildActivity(SaleActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exit_app, 0);
        assertTrue(activity.isFinishing());
    }

    private static void storePin(String pin) {
        // commit stores synchronously, so the next activity or click already sees the new value.
        RuntimeEnvironment.getApplication().getSharedPreferences("PIN_FOR_SAFE_MODE", Context.MODE_PRIVATE).edit()
                .putString("PIN_FOR_SAFE_MODE", pin).commit();
    }
}
