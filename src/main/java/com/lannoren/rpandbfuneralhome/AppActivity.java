/*
 * Shows the activity_container layout as a plain screen, which WebAppActivityTest opens as the
 * information screen.
 */
package com.lannoren.rpandbfuneralhome;

import android.app.Activity;
import android.os.Bundle;

public class AppActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
    }
}
