/*
 * Hosts the main psychics screen and routes the user into chats. onCreate picks the user JSON from
 * the launching intent, shows the profile editor or the free-messages dialog on a first launch
 * only, and places the psychics pager in its container. The menu's messages button and incoming
 * push conversations both add chat fragments to the top container on the back stack. The network
 * calls share the `disposable` inherited from the base activity, and a failed push lookup is
 * passed to the token-refresh helper with a retry callback.
 */
package com.ixvirix.android.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseMainActivity;
import com.ixvirix.android.chat.ChatFragment;
import com.ixvirix.android.chat.ChatsListFragment;
import com.ixvirix.android.login.FreeMessagesDialogFragment;
import com.ixvirix.android.login.SignupFragment;
import com.ixvirix.android.profile.EditProfileFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.response.user.User;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MainActivity extends BaseMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The JSON comes from registration when the registration extra is present, and otherwise
        // from the login extra; either way it is handed to the pager unparsed.
        final Intent intent = getIntent();
        String json;
        if (intent.getStringExtra(SignupFragment.REGISTRATION) == null) {
            json = intent.getStringExtra(Const.JSON_USER_LOGIN);
        } else {
            json = intent.getStringExtra(SignupFragment.JSON_USER_REGISTR);
        }

        // A recreated screen gets the editor or dialog back from its saved state.
        final boolean showProfile = savedInstanceState == null && intent.getBooleanExtra(Const.SHOW_FLAG, false);
        final boolean showFreeMessages = savedInstanceState == null && intent.getBooleanExtra(Const.FREE_MSG, false);
        // The profile editor takes priority. With both flags set, only the editor is shown and the
        // free-messages dialog is skipped.
        if (showProfile) {
            getSupportFragmentManager().beginTransaction().add(R.id.topContainer, EditProfileFragment.newInstance(true)).addToBackStack(null).commit();
        } else if (showFreeMessages) {
            FreeMessagesDialogFragment dialogFragment = FreeMessagesDialogFragment.newInstance();
            dialogFragment.show(getSupportFragmentManager(), null);
        }
        // replace rather than add, so the pager is never stacked twice in the psychics container.
        getSupportFragmentManager().beginTransaction().replace(R.id.psychics_container, PsychicsPagerFragment.newInstance(json)).commit();
        Utils.checkSupportVersions(disposable);
        requestNotificationPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class builds the menu first; only after that is the messages button given its
        // click action.
        super.onCreateOptionsMenu(menu);
        messagesBtn.setOnClickListener(v -> startChatsList());
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request that returns RESULT_OK closes this activity, whatever its request code.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void startChatFromPush(String conversationId, Intent intent) {
        disposable.add(Api.getInstance()
                .user()
                .getPsychicProfileByUUID(App.getInstance().getSession().getAccessToken(), intent.getStringExtra(Const.FCM_SENDER))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> getSupportFragmentManager().beginTransaction()
                                .add(R.id.topContainer, ChatFragment.newInstance(new Gson().toJson(response.
                                                getUser(), User.class), conversationId,
                                        true, false)).addToBackStack(null).commit(),
                        e -> {
                            Log.d(TAG, "startChatFromPush: error " + e.getMessage());
                            // The helper gets a callback that repeats this whole lookup with the
                            // same conversation and intent.
                            Utils.checkAndRefreshAccessToken(this, e, disposable, () -> startChatFromPush(conversationId, intent));
                        }));
    }

    private void startChatsList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(R.id.topContainer, ChatsListFragment.newInstance(false)).addToBackStack(null).commit();
    }

    /**
     * The notification permission needs a runtime request only on Android 13 (TIRAMISU) and later.
     * It is requested only while it is not yet granted, and 10 is the request code passed with it.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10);
        }
    }

    private static final String TAG = MainActivity.class.getSimpleName();
}
