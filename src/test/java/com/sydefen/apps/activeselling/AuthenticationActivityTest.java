/*
 * Drives the sign-in form under Robolectric: fills both fields, clicks the button, then checks
 * that the values are in the config preferences under DEVICE_ID and WS_KEY and that SaleActivity
 * was started. No server is needed, so it does not extend BackOfficeTestCase and only borrows its
 * config() helper.
 */
package com.sydefen.apps.activeselling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
    @Test
    public void storesTheDeviceAndOpensTheBoard() {
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.deviceIdInput)).setText("device-qr");
        ((EditText) activity.findViewById(R.id.wsKeyInput)).setText("ab12cd34ef56ab78");
        // The click stores synchronously, so the preferences can be read straight after without
        // idling the looper.
        activity.findViewById(R.id.signInButton).performClick();

        assertEquals("device-qr", BackOfficeTestCase.config().getString("DEVICE_ID", null));
        assertEquals("ab12cd34ef56ab78", BackOfficeTestCase.config().getString("WS_KEY", null));
        assertEquals(SaleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
