package com.ixvirix.android.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The ERROR_ values select the code table in ErrorUtils.getErrorMessage; any other value makes it
 * return UKNOWN_ERROR.
 */
public class Const {

    // TYPE SERVER ERROR
    public final static int ERROR_REGISTRATION = 1;
    public final static int ERROR_CHANGE_PASSWORD = 2;
    public final static int ERROR_LOGIN = 3;
    public final static int ERROR_EMAIL_VERIFICATION = 4;
    public final static int ERROR_RESET_PASSWORD = 5;
    public final static int ERROR_RESET_PASSWORD_SET = 6;

    // BILLING RESPONSE

    public final static int BILLING_RESPONSE_RESULT_OK = 0;
    public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public final static int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILVALE = 3;
    public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
    public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String ANDROID = "android";

    //fonts
    public final static String LIGHT_FONT = "fonts/HelveticaNeueLight.ttf";
    public final static String MEDIUM_FONT = "fonts/HelveticaNeueMedium.ttf";
    public final static String BOLD_FONT = "fonts/HelveticaNeueBd.ttf";

//FirebaseCloudMessaging
    public final static String FCM_MESSAGE = "message";
    public final static String FCM_CONVERSATION = "conversation";
    public final static String FCM_BADGE = "badge";
    public final static String FCM_SENDER = "sender";
    public final static String FCM_TYPE = "type";

    //push tokens
    public final static String FCM_TOKEN = "FCM_TOKEN";

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance must not be used by several
     * threads at once. 'Z' is a literal, so the zone is set to UTC, which that letter stands for.
     */
    public static final SimpleDateFormat BACKEND_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

    static {
        BACKEND_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static final String JSON = "JSON";
    public static final String JSON_USER_LOGIN = "JSON_USER_LOGIN";
    public static final String JSON_USER = "JSON_USER";

    public static final String CONV_UUID = "CONV_UUID";
    public static final String SHOW_FLAG = "SHOW_FLAG";
    public static final String SKIP_FLAG = "SKIP_FLAG";
    public static final String AUTO_MSG_FLAG = "AUTO_MSG_FLAG";
    public static final String CATEGORY_NAME = "CATEGORY_NAME";
    public static final String CATEGORY_NUMBER = "CATEGORY_NUMBER";
    public static final String SERVER_ERROR = "SERVER_ERROR";
    /**
     * The value itself is used as a result: getErrorMessage returns it for an unknown action, and
     * errorParser puts it in both fields.
     */
    public static final String UKNOWN_ERROR = "UknownError";
    public static final String LOGIN = "LOGIN";
    public static final String POSITION = "POSITION";
    public static final String FREE_MSG = "FREE_MSG";
    public static final String GENDER = "GENDER";
    public static final int LIMIT = 30;
    public static final int START_OFFSET = 0;
    /**
     * The backend's base URL; the system property backend.url points the app at another server,
     * such as the stub backend on this machine. REST paths, avatars and the chat socket hang off it.
     */
    public static final String BACKEND_URL = System.getProperty("backend.url", "https://api.backend.example/");
    public static final String CHAT_SERVER_URL = BACKEND_URL + "chat";

    public static final String PSYCHIC = "psychic";
    public static final String GENDER_UNSPECIFIED = "unspecified";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is computed in int before widening to long, which
     * works because it is below 2^31.
     */
    public static final long DAY_MILI = 24 * 60 * 60 * 1000;
    public static final String EMAIL = "EMAIL";
    public static final String NOT_EXIST_CONVERSATION = "NOT_EXIST_CONVERSATION";
    public static final String GO_TO_LOGIN = "GO_TO_LOGIN";
}
