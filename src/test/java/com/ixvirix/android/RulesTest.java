/*
 * Unit-level checks of helpers the screens rely on: the error-code-to-message mapping and body
 * parsing in ErrorUtils, the access token check in Utils, the row types and day headers of
 * UserChatAdapter, dropping a push with no data, and BillingManager passing a cancelled purchase
 * on to its listener. Most tests call these helpers directly. Only the session check and the
 * billing test start a StartActivity, for a context the helpers can show dialogs in or bind to.
 */
package com.ixvirix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvirix.android.billing.BillingManager;
import com.ixvirix.android.chat.adapters.UserChatAdapter;
import com.ixvirix.android.firebase.MyFirebaseMessagingService;
import com.ixvirix.android.login.StartActivity;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.ErrorModel;
import com.ixvirix.android.rest.pojo.request.user.UserRequestBody;
import com.ixvirix.android.rest.pojo.response.FullMessagePojo;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.HttpException;
import retrofit2.Response;

/** The rules the screens rest on: error codes, the session check, chat row types, pushes and billing. */
public class RulesTest extends AppTestBase {

    private static HttpException http(int code, String body) {
        // Wraps a status code and a JSON body in a Retrofit HttpException, the kind of error
        // errorParser receives from failed calls.
        return new HttpException(Response.error(code, ResponseBody.create(MediaType.parse("application/json"), body)));
    }

    @Test
    public void errorCodesMapToTheMessageOfTheirAction() {
        Context context = App.getInstance();
        // Codes are read per action: the same code means different things for different actions. A
        // code the action does not know gives unknown_error, and an unknown action (42) returns
        // the Const.UKNOWN_ERROR value itself.
        assertEquals(string(R.string.the_email_appears_incorrect), ErrorUtils.getErrorMessage(Const.ERROR_RESET_PASSWORD, "2", context));
        assertEquals(string(R.string.the_pin_code_expired), ErrorUtils.getErrorMessage(Const.ERROR_RESET_PASSWORD_SET, "7", context));
        assertEquals(string(R.string.unknown_error), ErrorUtils.getErrorMessage(Const.ERROR_EMAIL_VERIFICATION, "1", context));
        assertEquals(string(R.string.unknown_error), ErrorUtils.getErrorMessage(Const.ERROR_LOGIN, "03", context));
        assertEquals(Const.UKNOWN_ERROR, ErrorUtils.getErrorMessage(42, "1", context));
    }

    @Test
    public void errorParserReadsTheBodyOrFallsBack() {
        // A 4xx body is parsed into the code and info. A 503 becomes code "500" whatever its body
        // says. A body that is not JSON, an empty body and an error that is not an HttpException
        // all give Const.UKNOWN_ERROR.
        ErrorModel body = ErrorUtils.errorParser(http(401, "{\"code\":\"1005\",\"info\":\"expired\"}"));
        assertEquals("1005", body.getCode());
        assertEquals("expired", body.getInfo());
        assertEquals("500", ErrorUtils.errorParser(http(503, "{\"code\":\"7\"}")).getCode());
        assertEquals(Const.UKNOWN_ERROR, ErrorUtils.errorParser(http(400, "not json")).getCode());
        assertEquals(Const.UKNOWN_ERROR, ErrorUtils.errorParser(new IllegalStateException()).getCode());
        assertEquals(Const.UKNOWN_ERROR, ErrorUtils.errorParser(http(400, "")).getCode());
    }

    @Test
    public void theAvatarUploadIsAValidCall() {
        // Creating the call makes Retrofit read the method's annotations, which throws if they are
        // invalid.
        assertNotNull(Api.getInstance().user().uploadAvatar("token", new UserRequestBody()));
    }

    @Test
    public void theSessionCheckLeavesOtherErrorsToTheCallerWithoutRetrying() {
        Activity activity = start(StartActivity.class, new Intent());
        CompositeDisposable disposable = new CompositeDisposable();
        // An array, so the lambdas can write to it.
        boolean[] retried = {false};

        // The check returns false in every case here. A null model and code "3" show no dialog.
        // Code "500" shows the service-unavailable dialog and the unknown code shows the generic
        // error. The retry callback must not run, even after the main looper idles.
        assertFalse(Utils.checkAndRefreshAccessToken(activity, (ErrorModel) null, disposable, () -> retried[0] = true));
        assertFalse(Utils.checkAndRefreshAccessToken(activity, new ErrorModel("bad", "3"), disposable, () -> retried[0] = true));
        assertNull(ShadowDialog.getLatestDialog());

        assertFalse(Utils.checkAndRefreshAccessToken(activity, new ErrorModel("down", "500"), disposable, () -> retried[0] = true));
        assertEquals(string(R.string.service_unavailable) + " " + string(R.string.service_is_currently_unavailable),
                dialogText((AlertDialog) ShadowDialog.getLatestDialog()));
        assertFalse(Utils.checkAndRefreshAccessToken(activity, new ErrorModel(Const.UKNOWN_ERROR, Const.UKNOWN_ERROR), disposable, () -> retried[0] = true));
        assertEquals(string(R.string.error) + " " + string(R.string.uknown_error), dialogText((AlertDialog) ShadowDialog.getLatestDialog()));
        idle(100);
        assertFalse(retried[0]);
    }

    @Test
    public void chatRowsTakeTheirTypeFromTheSender() {
        // Expected types: the row whose first two arguments are both "Hello" gets 2, the
        // psychic-01 answer gets 3, "not_paid" gets 5, the client-1 question gets 1, and the
        // psychic-01 row whose text is also "psychic-01" gets 2.
        List<FullMessagePojo> rows = Arrays.asList(
                new FullMessagePojo("Hello", "Hello", "1:00 PM", 1L),
                new FullMessagePojo("psychic-01", "An answer", "1:01 PM", "m1", null, 2L, "Aurora"),
                new FullMessagePojo("not_paid", "Unpaid question", "1:02 PM", 3L),
                new FullMessagePojo("client-1", "A question", "1:03 PM", "m2", 4L),
                new FullMessagePojo("psychic-01", "psychic-01", "1:04 PM", 5L));
        UserChatAdapter adapter = new UserChatAdapter(rows, App.getInstance(), "psychic-01", null, null);
        assertEquals(2, adapter.getItemViewType(0));
        assertEquals(3, adapter.getItemViewType(1));
        assertEquals(5, adapter.getItemViewType(2));
        assertEquals(1, adapter.getItemViewType(3));
        assertEquals(2, adapter.getItemViewType(4));
    }

    @Test
    public void chatDayHeadersFollowTheLocalDay() throws Exception {
        List<FullMessagePojo> rows = new ArrayList<>();
        // Worked times at +5:30: 21:30Z becomes 03:00 on the next local day, 06:30Z becomes 12:00
        // on that same local day, and 19:00Z becomes 00:30 on the day after it. That gives equal
        // header ids for rows 0 and 1, and a different id for row 2.
        for (String time : new String[]{"2026-11-09T21:30:00.000Z", "2026-11-10T06:30:00.000Z", "2026-11-10T19:00:00.000Z"}) {
            rows.add(new FullMessagePojo("psychic-01", "Hi", "", Const.BACKEND_DATE_FORMAT.parse(time).getTime()));
        }
        UserChatAdapter adapter = new UserChatAdapter(rows, App.getInstance(), "psychic-01", null, null);
        // The suite runs in Asia/Kolkata (+5:30): the first two are on November 10 there, the third on the 11th.
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        assertNotEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
    }

    @Test
    public void aPushWithoutDataIsIgnored() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The bundle has only the notification keys, so the push carries no data. It must post no
        // notification and leave the badge at 0.
        Bundle notificationOnly = new Bundle();
        notificationOnly.putString("gcm.n.e", "1");
        notificationOnly.putString("gcm.n.title", "Hi");
        service.onMessageReceived(new RemoteMessage(notificationOnly));
        android.app.NotificationManager manager = (android.app.NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertEquals(0, App.getInstance().getBadge());
    }

    @Test
    public void billingHandsOnAFailureWithoutAReceipt() {
        Activity activity = start(StartActivity.class, new Intent());
        // -99 is a starting value the listener overwrites, so a change shows that the listener
        // ran.
        int[] code = {-99};
        JSONObject[] receipt = {null};
        BillingManager billing = new BillingManager(activity, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, JSONObject json) {
                code[0] = responseCode;
                receipt[0] = json;
            }

            @Override
            public void onBillingClientSetupFinished() {
            }
        });
        // A cancelled purchase reaches the listener with USER_CANCELED's code, 1, and a null
        // receipt. Release is called at the end, after the check.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        assertEquals(1, code[0]);
        assertNull(receipt[0]);
        billing.release();
    }
}
