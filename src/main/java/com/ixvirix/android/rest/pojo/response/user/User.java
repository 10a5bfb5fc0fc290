package com.ixvirix.android.rest.pojo.response.user;

/**
 * type is "psychic" for psychics; avatar is a path on the backend, or null.
 */
public class User {
    private String uuid;
    private String name;
    private String email;
    private String type;
    private Object avatar;
    private int freeMessages;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getType() {
        return type;
    }

    public Object getAvatar() {
        return avatar;
    }

    public int getFreeMessages() {
        return freeMessages;
    }
}
