package com.ixvirix.android.rest.pojo.request.auth;

/**
 * The email alone asks for a reset PIN; password, email and pin set the new password.
 */
public class ResetPassRequest {
    private final String email;
    private String password;
    private String pin;

    public ResetPassRequest(String email) {
        this.email = email;
    }

    public ResetPassRequest(String password, String email, String pin) {
        this(email);
        this.password = password;
        this.pin = pin;
    }
}
