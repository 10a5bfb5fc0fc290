package com.ixvirix.android.rest.pojo.response;

/**
 * One row of a chat: sender, text, the shown time, the time in milliseconds that groups rows under
 * day headers, and for a psychic's answer its uuid, the psychic's name and the stars given.
 */
public class FullMessagePojo {
    private String sender;
    private String text;
    private String time;
    private long timeL;
    private String uuid;
    private String name;
    private Number stars;

    public FullMessagePojo() {
    }

    public FullMessagePojo(String sender, String text, String time, long timeL) {
        this.sender = sender;
        this.text = text;
        this.time = time;
        this.timeL = timeL;
    }

    public FullMessagePojo(String sender, String text, String time, String uuid, long timeL) {
        this(sender, text, time, timeL);
        this.uuid = uuid;
    }

    public FullMessagePojo(String sender, String text, String time, String uuid, Double stars, long timeL, String name) {
        this(sender, text, time, uuid, timeL);
        this.stars = stars;
        this.name = name;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getTimeLongForHeader() {
        return timeL;
    }

    public void setTimeL(long timeL) {
        this.timeL = timeL;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Number getStars() {
        return stars;
    }

    public void setStars(Number stars) {
        this.stars = stars;
    }
}
