/*
 * Chat request body with two optional keys, "stars" and "os". Each constructor fills only the
 * fields it names and leaves the others null, and Gson's default settings leave null fields out of
 * the JSON, so a body built from one argument carries just that key.
 */
package com.ixvirix.android.rest.pojo.request.chat;

import com.google.gson.annotations.SerializedName;

public class ChatVsCommonRequest {

    public ChatVsCommonRequest(Integer stars, String os) {
        this.stars = stars;
        this.os = os;
    }

    public ChatVsCommonRequest(String os) {
        this.os = os;
    }

    public ChatVsCommonRequest(Integer stars) {
        this.stars = stars;
    }

    /**
     * Boxed so that a count that was never given stays null rather than 0, and is then left out.
     */
    @SerializedName("stars")
    private Integer stars;

    @SerializedName("os")
    private String os;


    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public Integer getStars() {
        return stars;
    }

    public void setStars(Integer stars) {
        this.stars = stars;
    }
}
