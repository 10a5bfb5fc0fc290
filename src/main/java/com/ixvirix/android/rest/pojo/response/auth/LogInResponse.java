package com.ixvirix.android.rest.pojo.response.auth;

import com.ixvirix.android.rest.pojo.response.user.User;

/**
 * The session: the tokens and the signed-in user.
 */
public class LogInResponse {
    private String accessToken;
    private String refreshToken;
    private User user;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
