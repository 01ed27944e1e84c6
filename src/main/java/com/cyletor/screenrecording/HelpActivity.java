/*
 * Shows the help layout as this activity's content when it is created, with no other logic.
 */
package com.cyletor.screenrecording;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the help text, opened from MainActivity's menu.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
