package com.ixvirix.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store receipt of one purchase, sent with the paid message for the server to verify.
 */
public class ReceiptModel {
    private final String originalJson;
    private final String signature;

    public ReceiptModel(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public JSONObject toObject() {
        JSONObject receipt = new JSONObject();
        try {
            receipt.put("originalJson", originalJson);
            receipt.put("signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return receipt;
    }
}
