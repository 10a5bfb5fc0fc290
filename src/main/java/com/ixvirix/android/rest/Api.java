package com.ixvirix.android.rest;

import com.ixvirix.android.rest.interfaces.Auth;
import com.ixvirix.android.rest.interfaces.Chat;
import com.ixvirix.android.rest.interfaces.Common;
import com.ixvirix.android.rest.interfaces.Device;
import com.ixvirix.android.rest.interfaces.Question;
import com.ixvirix.android.rest.interfaces.UserInterface;
import com.ixvirix.android.utils.Const;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit services of the backend at Const.BACKEND_URL, built once.
 */
public class Api {

    private static Api instance;

    private final Auth auth;
    private final Chat chat;
    private final Common common;
    private final Device device;
    private final Question question;
    private final UserInterface user;

    private Api() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Const.BACKEND_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        auth = retrofit.create(Auth.class);
        chat = retrofit.create(Chat.class);
        common = retrofit.create(Common.class);
        device = retrofit.create(Device.class);
        question = retrofit.create(Question.class);
        user = retrofit.create(UserInterface.class);
    }

    public static synchronized Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        return instance;
    }

    public Auth auth() {
        return auth;
    }

    public Chat chat() {
        return chat;
    }

    public Common common() {
        return common;
    }

    public Device device() {
        return device;
    }

    public Question question() {
        return question;
    }

    public UserInterface user() {
        return user;
    }
}
