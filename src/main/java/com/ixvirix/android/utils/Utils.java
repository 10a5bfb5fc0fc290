/*
 * Holds shared static helpers for screens: a network check, styled alert dialogs, keyboard hiding,
 * and background API calls for device info and supported versions. The API calls run on the IO
 * scheduler and deliver results on the main thread. Each call is added to a caller-owned
 * CompositeDisposable, so the caller can cancel it. Failed requests go through
 * checkAndRefreshAccessToken. That method either refreshes the session and re-runs a retry action,
 * logs the user out, or shows an error dialog.
 */
package com.ixvirix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.ixvirix.android.App;
import com.ixvirix.android.login.StartActivity;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.ErrorModel;
import com.ixvirix.android.rest.Messenger;
import com.ixvirix.android.rest.pojo.request.device.DeviceRequest;
import com.ixvirix.android.rest.pojo.response.common.list_of_supported_versions.VersionsModel;
import com.ixvirix.android.rest.pojo.response.device.DeviceInfoResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public class Utils {

  private static final String TAG = "Utils";

  /**
   * Tries Wi-Fi, then mobile, then the active network, and returns true at the first one that is
   * non-null and connected. If all three are null or disconnected, it returns false.
   */
  public static boolean checkNetworkConnection(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (networkInfo != null && networkInfo.isConnected()) return true;

    networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    if (networkInfo != null && networkInfo.isConnected()) return true;

    networkInfo = cm.getActiveNetworkInfo();
    return networkInfo != null && networkInfo.isConnected();
  }

  /**
   * Builds the dialog but does not show it, so the caller must call show(). The title, message and
   * OK label each get their own font through ErrorUtils.changeFont.
   */
  public static AlertDialog showAlertDialog(String title, String message, Context mContext) {
    SpannableStringBuilder ssTitle = ErrorUtils.changeFont(title, mContext, Const.MEDIUM_FONT);
    SpannableStringBuilder ssMessage = ErrorUtils.changeFont(message, mContext, Const.LIGHT_FONT);

    return new AlertDialog.Builder(mContext)
        .setTitle(ssTitle)
        .setMessage(ssMessage)
        .setPositiveButton(ErrorUtils.changeFont(mContext.getString(android.R.string.ok), mContext, Const.BOLD_FONT), (dialogInterface, i) -> {
          // An exception thrown by dismiss is printed and swallowed, so a dismiss failure never
          // crashes the app.
          try {
            dialogInterface.dismiss();
          } catch (Exception e) {
            e.printStackTrace();
          }
        })
        .create();
  }

  public static void hideKeyboard(Context context, View view) {
    // Does nothing when either argument is null or the view has no window token, because
    // hideSoftInputFromWindow needs that token.
    if (context != null && view != null && view.getWindowToken() != null) {
      ((InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  public static void updateDeviceInfo(final Activity activity, String fcmToken, final CompositeDisposable compositeDisposable) {
    // Replaces a null token with a fixed value, so the request and the retry lambda below capture
    // the same non-null string.
    final String _fcmToken = fcmToken == null ? "123" : fcmToken;
    compositeDisposable.add(
        Api.getInstance()
            .device()
            .updateDeviceInfo(
                App.getInstance().getSession().getAccessToken(),
                new DeviceRequest(_fcmToken, Const.ANDROID, android.os.Build.MODEL)
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                (DeviceInfoResponse response) -> {
                  Log.d(TAG, "sendDeviceInfo: response " + response);
                },
                (Throwable throwable) -> {
                  Log.d(TAG, "sendDeviceInfo: error " + throwable.getMessage());
                  // Passes the error on with a retry action that calls this method again. For code
                  // 1005 the session refresh runs that action, so the device info is resent with
                  // the new access token.
                  checkAndRefreshAccessToken(activity, throwable, compositeDisposable, () -> updateDeviceInfo(activity, _fcmToken, compositeDisposable));
                })
    );
  }

  /**
   * Turns the throwable into an ErrorModel with ErrorUtils.errorParser and delegates to the
   * overload below. The boolean result says whether a refresh or a logout took over.
   */
  public static boolean checkAndRefreshAccessToken(final Activity activity, Throwable throwable, CompositeDisposable compositeDisposable, Action action) {
    ErrorModel errorModel = ErrorUtils.errorParser(throwable);
    return checkAndRefreshAccessToken(activity, errorModel, compositeDisposable, action);
  }

  /**
   * Returns true only for code 1005 (session refresh, then the action) and code 1001 (logout).
   * Codes 500 and Const.UKNOWN_ERROR show a dialog but still return false, as do other codes and a
   * null model, so the caller handles the rest. A non-null model is expected to have a non-null
   * code.
   */
  public static boolean checkAndRefreshAccessToken(final Activity activity, ErrorModel errorModel, CompositeDisposable compositeDisposable, Action action) {
    if (errorModel != null) {
      Log.d(TAG, "checkAndRefreshAccessToken: getCode " + errorModel.getCode());
      Log.d(TAG, "checkAndRefreshAccessToken: getInfo " + errorModel.getInfo());
      if (errorModel.getCode().equals("1005")) {
        App.getInstance().refreshSession(compositeDisposable, action);
        return true;
      }
      if (errorModel.getCode().equals("1001")) {
        performLogout(activity);
        return true;
      }
      if (errorModel.getCode().equals("500")) {
        ErrorUtils.showServerErrorDialog(activity);
      } else if (errorModel.getCode().equals(Const.UKNOWN_ERROR)) {
        ErrorUtils.showUknownErrorDialog(activity);
      }
    }

    return false;
  }

  /**
   * Clears the session and releases Messenger before restarting at StartActivity.
   */
  private static void performLogout(final Activity activity) {
    App.getInstance().setSession(null);
    Messenger.release();
    Intent i = new Intent(activity, StartActivity.class);
    // NEW_TASK together with CLEAR_TASK removes every existing activity from the task, so Back
    // cannot return to a screen from the old session.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    activity.startActivity(i);
    activity.finish();
  }

  /**
   * Unlike showAlertDialog, this method shows the dialog itself. Cancel just closes it.
   */
  public static void showNotAuthorizedInGoogleDialog(String title, String message, Context context) {
    SpannableStringBuilder ssTitle = ErrorUtils.changeFont(title, context, Const.MEDIUM_FONT);
    SpannableStringBuilder ssMessage = ErrorUtils.changeFont(message, context, Const.LIGHT_FONT);

    new AlertDialog.Builder(context)
        .setTitle(ssTitle)
        .setMessage(ssMessage)
        .setPositiveButton(ErrorUtils.changeFont(context.getString(android.R.string.ok), context, Const.BOLD_FONT), (dialogInterface, i) -> {
          // NEW_TASK is set because the context passed in might not be an Activity. The extra
          // limits the system add-account screen to the listed account type.
          Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
          context.startActivity(intent);
          dialogInterface.dismiss();
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create()
        .show();
  }

  /**
   * Fetches the supported versions for Android and only logs the link, the list size and the first
   * entry. Nothing is stored or returned, and errors are only logged.
   */
  public static void checkSupportVersions(CompositeDisposable compositeDisposable) {
    compositeDisposable.add(
        Api.getInstance()
            .common()
            .getVersions(Const.ANDROID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                (VersionsModel versionsModel) -> {
                  Log.d(TAG, "link = " + versionsModel.getLinks().getAndroid());
                  Log.d(TAG, "versions size = " + versionsModel.getVersions().size());
                  // Guards the get(0) calls so an empty list does not throw.
                  if (versionsModel.getVersions().size() > 0) {
                    Log.d(TAG, "os = " + versionsModel.getVersions().get(0).getOs());
                    Log.d(TAG, "build = " + versionsModel.getVersions().get(0).getBuild());
                    Log.d(TAG, "version = " + versionsModel.getVersions().get(0).getVersion());
                  }
                },
                (Throwable throwable) -> {
                  Log.d(TAG, "error = " + throwable.getMessage());
                })
    );
  }
}
