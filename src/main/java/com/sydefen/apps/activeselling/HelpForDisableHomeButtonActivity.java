/*
 * Has no layout of its own: onCreate starts SaleActivity and finishes at once, so each Home press
 * only passes through it.
 */
package com.sydefen.apps.activeselling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Home-screen activity, enabled only in restricted mode: Home lands here and goes straight back
 * to the app.
 */
public class HelpForDisableHomeButtonActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SaleActivity.class));
        finish();
    }
}
