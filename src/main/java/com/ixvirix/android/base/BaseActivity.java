package com.ixvirix.android.base;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvirix.android.App;

/**
 * Keeps App.isForeground true while one of the app's screens is resumed.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().isForeground = true;
    }

    @Override
    protected void onPause() {
        App.getInstance().isForeground = false;
        super.onPause();
    }
}
