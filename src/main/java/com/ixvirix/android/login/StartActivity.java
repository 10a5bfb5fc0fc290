package com.ixvirix.android.login;

import android.os.Bundle;

import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseActivity;
import com.ixvirix.android.utils.Const;

/**
 * The launcher: the welcome screen, or with GO_TO_LOGIN the login screen above it.
 */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, StartFragment.newInstance())
                    .commitNow();
            if (getIntent().getBooleanExtra(Const.GO_TO_LOGIN, false)) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, LoginFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
}
