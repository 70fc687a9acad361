/*
 * Reads the two sign-in values from text fields only when the button is clicked, saves them
 * trimmed to the private config preferences and then hands over to SaleActivity. Finishing
 * afterwards takes the form off the back stack, so Back on the board does not return to it.
 */
package com.sydefen.apps.activeselling;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Device sign-in: stores the device's ID and key as DEVICE_ID and WS_KEY in "config" and opens
 * SaleActivity. A wrong ID or key comes back here through the server's AUTH_ERROR.
 */
public class AuthenticationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        final EditText deviceIdInput = (EditText) findViewById(R.id.deviceIdInput);
        final EditText wsKeyInput = (EditText) findViewById(R.id.wsKeyInput);
        findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
                // Empty or blank input is stored as an empty string, since nothing here checks the
                // values.
                editor.putString("DEVICE_ID", deviceIdInput.getText().toString().trim());
                editor.putString("WS_KEY", wsKeyInput.getText().toString().trim());
                // commit writes synchronously and returns only once both values are stored, so
                // they are in place before SaleActivity is started below.
                editor.commit();

                startActivity(new Intent(AuthenticationActivity.this, SaleActivity.class));
                finish();
            }
        });
    }
}
