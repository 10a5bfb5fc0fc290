/*
 * Thin static wrappers over FirebaseAnalytics. logSimpleEvent logs an event named by name, with
 * one ITEM_NAME parameter carrying that same name, built by createSimpleEventBundle.
 * setCurrentScreen forwards a screen name and class override for the given activity.
 */
package com.ixvirix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseUtils {

    /**
     * Private so the class is used only through its static methods.
     */
    private FirebaseUtils() {
    }

    public static Bundle createSimpleEventBundle(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        return bundle;
    }

    public static void logSimpleEvent(Context context, String name) {
        FirebaseAnalytics.getInstance(context)
                .logEvent(name, FirebaseUtils.createSimpleEventBundle(name));
    }

    public static void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        firebaseAnalytics.setCurrentScreen(activity, screenName, screenClassOverride);
    }
}
