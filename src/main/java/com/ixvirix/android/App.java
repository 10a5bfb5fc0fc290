package com.ixvirix.android;

import android.app.Application;
import android.util.Log;

import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.request.RefreshTokenRequest;
import com.ixvirix.android.rest.pojo.response.auth.LogInResponse;
import com.ixvirix.android.utils.ChatFragmentStatus;
import com.orhanobut.hawk.Hawk;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

/**
 * Holds the session, kept in Hawk across restarts (null means signed out), the status of the open
 * chat screen and the unread badge count.
 */
public class App extends Application {

    private static final String TAG = "App";
    private static final String SESSION = "SESSION";

    private static App instance;

    private final ChatFragmentStatus chatFragmentStatus = new ChatFragmentStatus();
    private LogInResponse session;
    private int badge;

    /**
     * True while one of the app's activities is resumed.
     */
    public boolean isForeground;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Hawk.init(this).build();
        session = Hawk.get(SESSION);
    }

    public LogInResponse getSession() {
        return session;
    }

    public void setSession(LogInResponse session) {
        this.session = session;
        if (session == null) {
            Hawk.delete(SESSION);
        } else {
            Hawk.put(SESSION, session);
        }
    }

    /**
     * Trades the refresh token for a new session, stores it and then runs action, which repeats
     * the call that failed.
     */
    public void refreshSession(CompositeDisposable disposable, Action action) {
        disposable.add(Api.getInstance().user().refreshToken(new RefreshTokenRequest(session.getRefreshToken()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    setSession(response);
                    action.run();
                }, e -> Log.d(TAG, "refreshSession: error " + e.getMessage())));
    }

    public ChatFragmentStatus getChatFragmentStatus() {
        return chatFragmentStatus;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }
}
