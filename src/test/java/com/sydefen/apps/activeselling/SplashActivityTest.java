/*
 * Checks SplashActivity's routing: with only DEVICE_ID stored it opens AuthenticationActivity in a
 * new, cleared task, and once WS_KEY is stored as well it opens SaleActivity and finishes itself.
 * No server is involved, so it does not extend BackOfficeTestCase and only uses its config()
 * helper.
 */
package com.sydefen.apps.activeselling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SplashActivity startSplash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void routesBySignInState() {
        // Only the device ID is stored, so the sign-in is incomplete and must lead to the sign-in
        // form.
        BackOfficeTestCase.config().edit().putString("DEVICE_ID", "dev-1").commit();
        Intent auth = shadowOf(startSplash()).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, auth.getFlags());

        // DEVICE_ID from the first step is still stored, so both values are now present.
        BackOfficeTestCase.config().edit().putString("WS_KEY", "key").commit();
        SplashActivity splash = startSplash();
        assertEquals(SaleActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Back on the board must leave the app, not show the blank splash again.
        assertTrue(splash.isFinishing());
    }
}
