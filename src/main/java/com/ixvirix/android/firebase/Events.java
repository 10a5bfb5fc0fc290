/*
 * Event-name string constants kept in one place so every caller uses exactly the same spelling for
 * each name.
 */
package com.ixvirix.android.firebase;

public class Events {

    public static final String IN_APP_PURCHASE_INTERNAL_TEST = "in_app_purchase_INTERNAL_TEST";
    public static final String MSG_SENT_PSYCHIC = "msg_sent_psychic";
    public static final String MSG_SENT_USER = "msg_sent_user";
    public static final String QUESTION_PURCHASE_CANCELLED = "question_purchase_cancelled";
    public static final String QUESTION_PURCHASE_ERROR = "question_purchase_error";

}
