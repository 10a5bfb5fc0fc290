package com.ixvirix.android.rest.pojo.request.auth;

public class ChangePassRequest {
    private final String oldPassword;
    private final String newPassword;

    public ChangePassRequest(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}
