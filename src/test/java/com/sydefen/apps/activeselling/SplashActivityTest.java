package com.sydefen.apps.activeselling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Intent startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void routesBySignInState() {
        BackOfficeTestCase.config().edit().putString("DEVICE_ID", "dev-1").commit();
        Intent auth = startSplash();
        assertEquals(AuthenticationActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, auth.getFlags());

        BackOfficeTestCase.config().edit().putString("WS_KEY", "key").commit();
        assertEquals(SaleActivity.class.getName(), startSplash().getComponent().getClassName());
    }
}
