/*
 * Turns failures into user-facing text and dialogs. errorParser reduces a Retrofit HttpException
 * to an ErrorModel, and getErrorMessage maps a numeric string code within a Const.ERROR_* group to
 * a localized string. The dialog methods show network, server or unknown errors, with text styled
 * through changeFont. checkInternetConnection and showErrorConnectionDialog call each other, so an
 * action is held back until the network check passes, and each Retry checks again. Every member is
 * static, and the class keeps no state beyond its log tag.
 */
package com.ixvirix.android.utils;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.ixvirix.android.R;
import com.ixvirix.android.login.StartActivity;
import com.ixvirix.android.rest.ErrorModel;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.reactivex.functions.Action;

import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public class ErrorUtils {

    private static final String TAG = "ErrorUtils";

    /**
     * Runs action at once when Utils.checkNetworkConnection passes. Otherwise it shows the
     * connection dialog, whose retry path leads back into this method, so the network is checked
     * again before action runs. Any exception thrown by action is printed and not rethrown, so
     * callers never see it.
     */
    public static void checkInternetConnection(@NonNull Action action, @NonNull Context context) {
        if (Utils.checkNetworkConnection(context)) {
            try {
                action.run();
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else {
            // The retry lambda re-enters this method instead of running action directly. If the
            // connection drops between the Retry tap and the call, the user lands on a fresh
            // dialog rather than running action offline.
            showErrorConnectionDialog(context, () ->
                    checkInternetConnection(action, context));
        }
    }

    /**
     * Picks a message in two steps: action selects a Const.ERROR_* group, then error, a numeric
     * code compared as a string, selects the text within that group. For example, ERROR_LOGIN with
     * "3" gives wrong_login_or_password, ERROR_LOGIN with "4" keeps unknown_error, and an action
     * of 9 returns Const.UKNOWN_ERROR.
     */
    public static String getErrorMessage(int action, @NonNull String error, @NonNull Context context) {
        // This is the fallback for every known group whose inner switch finds no matching code.
        String result = context.getString(R.string.unknown_error);
        switch (action) {

            case Const.ERROR_REGISTRATION:
                // Several codes share one message here: "1", "3" and "4" all ask the user to fill
                // every field.
                switch (error) {
                    case "1":
                        result = (context.getString(R.string.please_enter_all_fields_and_try_again));
                        break;
                    case "2":
                        result = (context.getString(R.string.the_email_appears_incorrect));
                        break;
                    case "3":
                        result = (context.getString(R.string.please_enter_all_fields_and_try_again));
                        break;
                    case "4":
                        result = (context.getString(R.string.please_enter_all_fields_and_try_again));
                        break;
                    case "5":
                        result = (context.getString(R.string.password_need_to_be_six_or_more_characters));
                        break;
                    case "6":
                        result = (context.getString(R.string.the_email_entered_belongs_to_a_registered_account));
                        break;
                    case "7":
                        result = (context.getString(R.string.verufy_email_is_invalid));
                        break;
                    case "8":
                        result = (context.getString(R.string.gender_is_invalid));
                        break;
                    case "9":
                        result = (context.getString(R.string.the_new_password_dont_match));
                        break;
                    default:
                        break;
                }
                break;

            case Const.ERROR_CHANGE_PASSWORD:
                switch (error) {
                    case "1":
                        result = (context.getString(R.string.please_enter_all_fields_and_try_again));
                        break;
                    case "2":
                        result = (context.getString(R.string.the_new_password_dont_match));
                        break;
                    case "3":
                        result = (context.getString(R.string.error_old_pass));
                        break;
                    case "4":
                        result = (context.getString(R.string.password_need_to_be_six_or_more_characters));
                        break;
                    case "5":
                        result = (context.getString(R.string.the_new_password_dont_match));
                        break;
                    default:
                        break;

                }
                break;
            case Const.ERROR_LOGIN:
                switch (error) {
                    case "1":
                        result = (context.getString(R.string.please_enter_all_fields_and_try_again));
                        break;
                    case "2":
                        result = (context.getString(R.string.please_enter_all_fields_and_try_again));
                        break;
                    case "3":
                        result = (context.getString(R.string.wrong_login_or_password));
                        break;
                    default:
                        break;

                }
                break;
            // No codes are mapped for this group, so the result stays unknown_error whatever error
            // holds.
            case Const.ERROR_EMAIL_VERIFICATION:
                break;
            case Const.ERROR_RESET_PASSWORD:
                switch (error) {
                    case "1":
                        result = (context.getString(R.string.please_enter_all_fields_and_try_again));
                        break;
                    case "2":
                        result = (context.getString(R.string.the_email_appears_incorrect));
                        break;
                    default:
                        break;

                }
                break;
            case Const.ERROR_RESET_PASSWORD_SET:
                switch (error) {
                    case "1":
                        result = (context.getString(R.string.please_enter_all_fields_and_try_again));
                        break;
                    case "2":
                        result = (context.getString(R.string.please_enter_all_fields_and_try_again));
                        break;
                    case "3":
                        result = (context.getString(R.string.the_email_appears_incorrect));
                        break;
                    case "4":
                        result = (context.getString(R.string.please_enter_all_fields_and_try_again));
                        break;
                    case "5":
                        result = (context.getString(R.string.the_pin_entered_is_incorrect));
                        break;
                    case "6":
                        result = (context.getString(R.string.password_need_to_be_six_or_more_characters));
                        break;
                    case "7":
                        result = (context.getString(R.string.the_pin_code_expired));
                        break;
                    default:
                        break;

                }
                break;
            default:
                // Returns the raw constant rather than a localized string. Callers therefore get
                // different text for an unknown group than for an unknown code within a known
                // group.
                return Const.UKNOWN_ERROR;
        }
        return result;
    }

    /**
     * Never throws. A throwable that is not an HttpException fails the cast, a null throwable or
     * response fails on the next call, and a body that is not valid ErrorModel JSON fails to
     * parse. All of these end in the catch and yield an ErrorModel built from Const.UKNOWN_ERROR
     * twice.
     */
    public static ErrorModel errorParser(Throwable throwable) {
        try {

            // any 5xx status is treated as a server failure
            if (((HttpException) throwable).code() / 100 == 5) {
                // Integer division keeps the hundreds digit, so 503 / 100 = 5 lands here and 404 /
                // 100 = 4 goes on to read the body. Every 5xx status is reported with the same
                // fixed string "500".
                return new ErrorModel(Const.SERVER_ERROR, "500");
            }
            // HttpException.response() can be null. In that case this line throws, and the catch
            // below turns it into the unknown model.
            ResponseBody response = ((HttpException) throwable).response().errorBody();
            Log.d(TAG, "code = " + ((HttpException) throwable).code());
            if (response != null) {
                // string() reads and closes the body, so it can be consumed only once. Malformed
                // JSON throws and is caught; so does an empty body, for which Gson returns null.
                return Objects.requireNonNull(new Gson().fromJson(response.string(), ErrorModel.class));
            } else {
                // A response with no error body gets the same unknown model as a parse failure, so
                // callers cannot tell the two apart.
                return new ErrorModel(Const.UKNOWN_ERROR, Const.UKNOWN_ERROR);
            }
        } catch (Exception e) {
            return new ErrorModel(Const.UKNOWN_ERROR, Const.UKNOWN_ERROR);

        }
    }

    /**
     * Retry checks the network itself. With a connection it dismisses the dialog and runs action;
     * without one it opens a new dialog with the same action. The loop ends only when the network
     * is up or the user backs out, since there is no cancel button. Exceptions from action are
     * printed, not rethrown.
     */
    public static void showErrorConnectionDialog(@NonNull Context context, @NonNull Action action) {

        // The title and button use the medium font and the message uses the light one. Each font
        // path is loaded from the app's assets.
        SpannableStringBuilder title = changeFont(context.getString(R.string.title_network_error), context, Const.MEDIUM_FONT);
        SpannableStringBuilder message = changeFont(context.getString(R.string.error_network), context, Const.LIGHT_FONT);

        SpannableStringBuilder retryMessage = changeFont(context.getString(R.string.retry), context, Const.MEDIUM_FONT);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(retryMessage, (dialog, which) -> {
                    try {
                        if (Utils.checkNetworkConnection(context)) {
                            dialog.dismiss();
                            action.run();
                        } else {
                            showErrorConnectionDialog(context, action);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .show();
    }

    /**
     * Copies msg into a new SpannableStringBuilder and covers its whole length with one span that
     * draws the typeface loaded from the asset path in font. The exclusive-exclusive flag keeps
     * any text later inserted at either end outside the span.
     */
    public static SpannableStringBuilder changeFont(@NonNull String msg, @NonNull Context context, @NonNull String font) {
        SpannableStringBuilder biggerSpannable = new SpannableStringBuilder();
        biggerSpannable.append(msg);
        biggerSpannable.setSpan(
                new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(),
                        font)),
                0,
                biggerSpannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return biggerSpannable;
    }

    /**
     * Shows the service-unavailable dialog. OK starts StartActivity and then dismisses the dialog.
     * Leaving by back press skips the navigation, because only the positive button starts the
     * activity.
     */
    public static void showServerErrorDialog(Context context) {
        SpannableStringBuilder title = changeFont(context.getString(R.string.service_unavailable), context, Const.MEDIUM_FONT);
        SpannableStringBuilder message = changeFont(context.getString(R.string.service_is_currently_unavailable), context, Const.LIGHT_FONT);
        SpannableStringBuilder button = changeFont(context.getString(android.R.string.ok), context, Const.BOLD_FONT);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, (dialog, which) -> {
                    // The same context builds the dialog and starts the activity, so it must be
                    // able to do both.
                    context.startActivity(new Intent(context, StartActivity.class));
                    dialog.dismiss();
                })
                .create().show();
    }

    /**
     * Same layout and OK behavior as showServerErrorDialog, but with the generic error title and
     * the unknown-error message.
     */
    public static void showUknownErrorDialog(Context context) {
        SpannableStringBuilder title = changeFont(context.getString(R.string.error), context, Const.MEDIUM_FONT);
        SpannableStringBuilder message = changeFont(context.getString(R.string.uknown_error), context, Const.LIGHT_FONT);
        SpannableStringBuilder button = changeFont(context.getString(android.R.string.ok), context, Const.BOLD_FONT);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, (dialog, which) -> {
                    context.startActivity(new Intent(context, StartActivity.class));
                    dialog.dismiss();
                })
                .create().show();
    }
}
