package com.ixvirix.android.rest.pojo.request.auth;

/**
 * Body of login (email and password) and of registration, which also carries gender and name.
 */
public class AuthRequest {
    private final String email;
    private final String password;
    private String gender;
    private String name;

    public AuthRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public AuthRequest(String password, String email, String gender, String name) {
        this(email, password);
        this.gender = gender;
        this.name = name;
    }
}
