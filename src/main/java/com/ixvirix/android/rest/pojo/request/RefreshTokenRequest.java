/*
 * Immutable request body holding one refresh token, set once at construction.
 */
package com.ixvirix.android.rest.pojo.request;

public class RefreshTokenRequest {
    private final String refreshToken;

    public RefreshTokenRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
