/*
 * Exercises restricted mode through the drawer entry: setting a PIN with its length and
 * confirmation checks, the enabling of the home-screen activity and boot receiver, the blocked
 * Back key and unlocking. The two components are also tested on their own. The helpers type into
 * the dialog's setPIN field and read back the error text it shows.
 */
package com.sydefen.apps.activeselling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.sydefen.apps.activeselling.receiver.BootReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Restricted mode, with the two components it switches on. */
public class RestrictedModeTest extends BackOfficeTestCase {
    /**
     * Types the PIN, clicks the positive button and returns the error text shown in the same
     * dialog; an empty string means the entry was accepted.
     */
    private static String enter(AlertDialog dialog, String pin) {
        ((EditText) dialog.findViewById(R.id.setPIN)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return ((TextView) dialog.findViewById(R.id.codeSetError)).getText().toString();
    }

    private static int state(Context context, Class<?> component) {
        // Returns a PackageManager enabled-state constant; the test expects ENABLED after locking
        // and DISABLED after unlocking.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, component));
    }

    @Test
    public void pinLocksAndUnlocksTheDevice() throws Exception {
        SaleActivity activity = openBoard(QR_DEVICE, QR_KEY);
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_blocked_mode, 0);
        AlertDialog setPin = ShadowAlertDialog.getLatestAlertDialog();
        // Trace: "123" fails the length check, "1234" is taken as the first entry, and "4321" does
        // not match it. After the mismatch two more "1234" entries are needed to close the dialog,
        // so a mismatch sends it back to the first entry.
        assertEquals(activity.getString(R.string.insert_code_wrong_length), enter(setPin, "123"));
        assertEquals("", enter(setPin, "1234"));
        assertEquals(activity.getString(R.string.insert_code_not_same_pin), enter(setPin, "4321"));
        assertTrue(setPin.isShowing());
        enter(setPin, "1234");
        enter(setPin, "1234");
        assertFalse(setPin.isShowing());
        // The PIN is kept in its own PIN_FOR_SAFE_MODE preferences under a key of the same name,
        // and an empty string there means restricted mode is off.
        assertEquals("1234", activity.getSharedPreferences("PIN_FOR_SAFE_MODE", Context.MODE_PRIVATE).getString("PIN_FOR_SAFE_MODE", ""));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(activity, HelpForDisableHomeButtonActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(activity, BootReceiver.class));
        // Locking also starts an activity with the home category.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // With a PIN stored, Back does not finish the activity; it only shows the
        // restricted_mode_active toast.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.restricted_mode_active), ShadowToast.getTextOfLatestToast());

        // The digits made from WS_KEY "ab12cd34ef..." unlock as well as the PIN.
        drawer.getMenu().performIdentifierAction(R.id.nav_blocked_mode, 0);
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) unlock.findViewById(R.id.setPIN)).setText("0112233445");
        clickYes(unlock);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(activity, HelpForDisableHomeButtonActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(activity, BootReceiver.class));
        // Unlocking disables both components again and stores the empty string as the PIN.
        assertEquals("", activity.getSharedPreferences("PIN_FOR_SAFE_MODE", Context.MODE_PRIVATE).getString("PIN_FOR_SAFE_MODE", ""));

        // Setting a PIN again starts at its first entry.
        drawer.getMenu().performIdentifierAction(R.id.nav_blocked_mode, 0);
        // An empty error after "5678" shows that no entry from the earlier set-up carried over.
        assertEquals("", enter(ShadowAlertDialog.getLatestAlertDialog(), "5678"));
    }

    @Test
    public void bootStartsTheApp() {
        // The receiver is called directly with the application context instead of through a
        // broadcast; started() then picks the SplashActivity intent out of the application's
        // queue.
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent launch = started(SplashActivity.class);
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void homeReturnsToTheApp() {
        HelpForDisableHomeButtonActivity home = Robolectric.buildActivity(HelpForDisableHomeButtonActivity.class).setup().get();
        // setup runs onCreate, which alone starts SaleActivity and finishes, with no user action
        // needed.
        assertEquals(SaleActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
