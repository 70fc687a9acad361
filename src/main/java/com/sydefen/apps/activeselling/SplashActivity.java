/*
 * Launcher screen that routes to SaleActivity when stored device credentials exist and to
 * AuthenticationActivity otherwise.
 */
package com.sydefen.apps.activeselling;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class SplashActivity extends Activity {
    public void launchNextScreen() {
        Intent launch;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("config", MODE_PRIVATE);
        String deviceId = prefs.getString("DEVICE_ID", null);
        String wsKey = prefs.getString("WS_KEY", null);

        // Both DEVICE_ID and WS_KEY must be present; if either is missing, the device goes to
        // authentication.
        if (deviceId != null && wsKey != null) {
            launch = new Intent(this, SaleActivity.class);
        }
        else {
            launch = new Intent(this, AuthenticationActivity.class);
            // Authentication opens in a fresh task, clearing whatever was below it.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(launch);
        // Done once routed, so back from the next screen does not return to this blank one.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchNextScreen();
    }
}
