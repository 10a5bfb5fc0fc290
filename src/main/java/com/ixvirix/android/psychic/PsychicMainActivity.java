/*
 * Main screen for psychic users. It puts the user's avatar in the toolbar, places the chat list in
 * chat_list_container, and opens the profile or a chat in main_container on the back stack. For a
 * chat started from a push, the sender's profile is fetched by the FCM_SENDER extra.
 * PsychicChatFragment then opens with that user as JSON. The disposable comes from
 * BaseMainActivity.
 */
package com.ixvirix.android.psychic;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.gson.Gson;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseMainActivity;
import com.ixvirix.android.chat.ChatsListFragment;
import com.ixvirix.android.chat.PsychicChatFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.response.user.User;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PsychicMainActivity extends BaseMainActivity {
    private static final String TAG = PsychicMainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psychic);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ShapeableImageView avatar = findViewById(R.id.avatar);
        // Only the user is checked, so getSession must not be null; the avatar path is appended to
        // BACKEND_URL.
        if (App.getInstance().getSession().getUser() != null) {
            Glide.with(this)
                    .load(Const.BACKEND_URL + App.getInstance().getSession().getUser().getAvatar())
                    .into(avatar);
        }

        // Each tap replaces main_container with a new profile fragment on the back stack, so back
        // returns to the previous content.
        avatar.setOnClickListener(v -> getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, PsychicProfileFragment.newInstance())
                .addToBackStack(null)
                .commit());
        // Not added to the back stack, so back never removes the chat list.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chat_list_container, ChatsListFragment.newInstance(true))
                .commit();
    }

    /**
     * The shared menu's PROFILE item is handled on the client's screen only; here the avatar opens
     * the profile.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.removeItem(R.id.profile_icon);
        // Returning true keeps the trimmed menu visible.
        return true;
    }

    @Override
    protected void startChatFromPush(String chatId, Intent intent) {

        // Looks up the sender by the UUID in the push intent's FCM_SENDER extra before opening the
        // chat.
        disposable.add(Api.getInstance()
                .user()
                .getNonPsychicProfileByUUID(App.getInstance().getSession().getAccessToken(), intent.getStringExtra(Const.FCM_SENDER))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.main_container,
                                    PsychicChatFragment.newInstance(
                                            new Gson().toJson(user.getUser(), User.class),
                                            chatId)
                            )
                            .addToBackStack(null)
                            .commit();
                }, e -> {
                    Log.d(TAG, "startChatFromPush: error " + e.getMessage());
                    // After a handled token error the retry reruns this method with the same
                    // chatId and intent.
                    Utils.checkAndRefreshAccessToken(this, e, disposable,
                            () -> startChatFromPush(chatId, intent));
                }));
    }

}
