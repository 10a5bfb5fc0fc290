/*
 * Wraps the Play Billing client for buying and consuming one-time in-app products, and reports the
 * results to a BillingUpdatesListener. The constructor builds the client with this object as its
 * purchase listener and connects at once; the listener's setup callback runs only when setup
 * returns OK. buyProduct looks up the product's details and launches the purchase flow. The
 * outcome arrives in onPurchasesUpdated, which turns the last purchase into a receipt JSON, keeps
 * its token and forwards both with the response code. consumeLastProduct uses that kept token, or
 * falls back to consuming every in-app purchase in the history, so it makes most sense after a
 * purchase update has arrived.
 */
package com.ixvirix.android.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.common.collect.ImmutableList;

import io.reactivex.functions.Action;

import java.util.List;

import org.json.JSONObject;

/**
 * Registered as the client's PurchasesUpdatedListener in the constructor, so every purchase result
 * from the flow comes through onPurchasesUpdated below.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    public static final String SKY_HEIGHT = "com.ixvirix.android.question15";
    public static final String SKY_LOW = "com.ixvirix.android.question10";


    /**
     * Holds the response code from the latest setup callback, written whether or not the code was
     * OK.
     */
    private int mBillingClientResponseCode;
    /**
     * Becomes true only after a setup callback with OK and goes back to false when the service
     * disconnects; it starts false.
     */
    public boolean mIsServiceConnected;
    private final BillingClient mBillingClient;

    private final Activity mActivity;

    private final BillingUpdatesListener mBillingUpdatesListener;

    /**
     * Token of the last purchase seen in onPurchasesUpdated; null means consumeLastProduct has no
     * token and must query the purchase history instead.
     */
    private String currentPurchaseToken;

    /**
     * Listener to the updates that happen when purchases list was updated or the billing
     * client setup was finished
     */
    public interface BillingUpdatesListener {

        /**
         * receipt is null when the update carried no purchase, for example on an error code.
         */
        void onPurchasesUpdated(int responseCode, JSONObject receipt);

        void onBillingClientSetupFinished();
    }

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {

        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // setListener(this) is what routes purchase results to onPurchasesUpdated; the client is
        // built once and kept for the life of this object.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        startServiceConnection(updatesListener::onBillingClientSetupFinished);
    }

    /**
     * Start a service connection to the Google Play.
     *
     * @param executeOnSuccess action executes the service connects successfully.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        // Setup is asynchronous, so the success action runs later from onBillingSetupFinished, not
        // before this method returns.
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();

                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                // Only OK marks the service connected and runs the success action; any other code
                // is just recorded, with no retry.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }

                mBillingClientResponseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {

                Log.d(TAG, "onBillingServiceDisconnected: ");
                // Nothing here reconnects; the flag stays false because only the constructor calls
                // startServiceConnection.
                mIsServiceConnected = false;
            }

        });
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

        int responseCode = result.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated: ");

        Log.d(TAG, "onPurchasesUpdated: purchases " + purchases);

        // The library can hand over a null list, so the logging and the pick below both guard
        // against it.
        if (purchases != null) {

            Log.d(TAG, "onPurchasesUpdated: purchases.size() " + purchases.size());

            for (Purchase purchase : purchases
            ) {
                Log.d(TAG, "onPurchasesUpdated: getOriginalJson " + purchase.getOriginalJson());
                Log.d(TAG, "onPurchasesUpdated: getPurchaseToken " + purchase.getPurchaseToken());
            }
        }

        Purchase purchase = null;
        ReceiptModel receiptModel = null;
        // Only the last purchase in the list is used; with three purchases the one at index 2
        // becomes the receipt and token source.
        if ((purchases != null) && (purchases.size() > 0)) {
            purchase = purchases.get(purchases.size() - 1);
        }

        if (purchase != null) {
            receiptModel = new ReceiptModel(purchase.getOriginalJson(), purchase.getSignature());

            // Kept so consumeLastProduct can consume exactly this purchase instead of walking the
            // whole history.
            currentPurchaseToken = purchase.getPurchaseToken();
        }


        Log.d(TAG, "onPurchasesUpdated: response code = " + responseCode);
        // The listener hears about every update, errors included, and gets a null receipt when
        // there was no purchase.
        mBillingUpdatesListener.onPurchasesUpdated(responseCode, receiptModel != null ? receiptModel.toObject() : null);


    }

    /**
     * Ends the connection; this object never reconnects afterwards, so it should not be used
     * again.
     */
    public void release() {

        mBillingClient.endConnection();
    }

    public void buyProduct(String productId) {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();


        // The details callback builds and launches the flow; if no matching product or one-time
        // offer comes back, nothing happens and the listener is never called.
        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    ProductDetails productDetailsQuestion = null;
                    // A linear scan for the requested id; if the list held duplicates, the last
                    // match would win.
                    for (int i = 0; i < productDetailsList.size(); i++) {
                        if (productDetailsList.get(i).getProductId().equals(productId)) {
                            productDetailsQuestion = productDetailsList.get(i);
                        }
                    }
                    if (productDetailsQuestion != null && productDetailsQuestion.getOneTimePurchaseOfferDetails() != null) {
                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            ImmutableList.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetailsQuestion)
                                            .build()
                            );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                        // launchBillingFlow only reports whether the flow could start; the
                        // purchase itself is reported later through onPurchasesUpdated.
                        int responseCode= mBillingClient.launchBillingFlow(mActivity, billingFlowParams).getResponseCode();
                        Log.d(TAG, "responceCode = " + responseCode);
                   // An already-owned product triggers a history-wide consume so it can be bought
                   // again, and the listener gets no callback in this branch.
                   if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ){
                        consumeAllProducts();
                    }else if (responseCode != BillingClient.BillingResponseCode.OK && mBillingUpdatesListener != null ) {
                       mBillingUpdatesListener.onPurchasesUpdated(responseCode, null);
                   }


                        Log.d(TAG, "buyProduct: responseCode " + responseCode);
                }
                });


    }


    /**
     * Consumes one purchase token and then runs action once the callback fires, whatever the
     * billing result code is.
     */
    private void consumeProduct(String purchaseToken, Action action) {
        Log.d(TAG, "consumeProduct: " + purchaseToken);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        mBillingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
            Log.d(TAG, "Consume responseCode = " + billingResult);
            Log.d(TAG, "consumeProduct: token = " + outToken);
            // RxJava's Action.run is declared to throw Exception, so the try is needed; any
            // failure is only printed.
            try {
                action.run();
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    public void consumeLastProduct() {
        if (currentPurchaseToken == null) {
            consumeAllProducts();
        } else {
            // The token is cleared only inside the consume callback, so calling this again before
            // that callback arrives consumes the same token again.
            consumeProduct(currentPurchaseToken, () -> currentPurchaseToken = null);
        }
    }

    //    In case we can`t get purchase token from onPurchaseUpdated handler
    private void consumeAllProducts() {

        // Queries the in-app purchase history, then consumes every record it returns; an empty or
        // null list consumes nothing.
        mBillingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchaseHistoryRecordList) -> {
                    if (purchaseHistoryRecordList != null) {
                        Log.d(TAG, "onPurchaseHistoryResponse: purchases.size() " + purchaseHistoryRecordList.size());

                        for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                            Log.d(TAG, "onPurchasesUpdated: getOriginalJson " + purchaseHistoryRecord.getOriginalJson());
                            Log.d(TAG, "onPurchasesUpdated: getPurchaseToken " + purchaseHistoryRecord.getPurchaseToken());
                        }

                        if(purchaseHistoryRecordList.size() > 0) {

                            for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                                // Consume every purchase from the history so it can be bought again
                                consumeProduct(purchase.getPurchaseToken(), () -> {
                                });
                            }
                        }

                    }
                });
    }
}
