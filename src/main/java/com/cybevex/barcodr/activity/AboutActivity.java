/*
 * Shows a static about screen: creation only inflates the about layout, and the activity keeps no
 * state and no logic of its own.
 */
package com.cybevex.barcodr.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cybevex.barcodr.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
