package com.ixvirix.android.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.bus.FcmEvent;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.response.chat.ConversationResponse;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.UpdateUnreadListener;
import com.ixvirix.android.utils.Utils;
import com.orhanobut.hawk.Hawk;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the client's and the psychic's main screens: sends the device info, opens the chat a
 * push notification names, and shows the unread count on the messages button.
 */
public abstract class BaseMainActivity extends BaseActivity implements UpdateUnreadListener {

    protected final CompositeDisposable disposable = new CompositeDisposable();

    protected View messagesBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        Utils.updateDeviceInfo(this, Hawk.get(Const.FCM_TOKEN), disposable);
        String conversation = getIntent().getStringExtra(Const.FCM_CONVERSATION);
        if (conversation != null) {
            startChatFromPush(conversation, getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUnread();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        disposable.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        messagesBtn = menu.findItem(R.id.messages).getActionView();
        showBadge();
        return true;
    }

    /**
     * Counts the unread conversations of the first page and shows the number.
     */
    @Override
    public void updateUnread() {
        disposable.add(Api.getInstance().chat()
                .getConversations(App.getInstance().getSession().getAccessToken(), Const.START_OFFSET, Const.LIMIT)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    int unread = 0;
                    for (ConversationResponse conversation : response.getData()) {
                        if (conversation.getMessage() != null && !Boolean.TRUE.equals(conversation.getRead())) {
                            unread++;
                        }
                    }
                    App.getInstance().setBadge(unread);
                    showBadge();
                }, e -> Utils.checkAndRefreshAccessToken(this, e, disposable, this::updateUnread)));
    }

    /**
     * A push carries the new count, which App keeps.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(FcmEvent event) {
        showBadge();
    }

    private void showBadge() {
        if (messagesBtn == null) {
            return;
        }
        int badge = App.getInstance().getBadge();
        TextView badgeView = messagesBtn.findViewById(R.id.badge);
        badgeView.setText(String.valueOf(badge));
        badgeView.setVisibility(badge > 0 ? View.VISIBLE : View.GONE);
    }

    protected abstract void startChatFromPush(String conversation, Intent intent);
}
