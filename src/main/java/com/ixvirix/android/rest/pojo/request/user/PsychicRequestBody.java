/*
 * Request body whose constructors each fill a different set of fields: description alone,
 * nullField with services, or the Android rate with services and description, leaving the rest
 * null. The iOS rate is set only through its setter. Under Gson's default settings null strings
 * are omitted, so each constructor yields a body with just its own keys.
 */
package com.ixvirix.android.rest.pojo.request.user;

import com.google.gson.annotations.SerializedName;

public class PsychicRequestBody {

    public PsychicRequestBody(String description) {
        this.description = description;
    }

    public PsychicRequestBody(boolean nullField, String services) {
        this.nullField = nullField;
        this.services = services;
    }

    public PsychicRequestBody(String perMessageRateAndroid, String services, String description) {
        this.perMessageRateAndroid = perMessageRateAndroid;
        this.services = services;
        this.description = description;
    }

    public PsychicRequestBody() {
    }

    @SerializedName("perMessageRateIOS")
    private String perMessageRateIos;

    public String getPerMessageRateIos() {
        return perMessageRateIos;
    }

    public void setPerMessageRateIos(String perMessageRateIos) {
        this.perMessageRateIos = perMessageRateIos;
    }

    public String getPerMessageRateAndroid() {
        return perMessageRateAndroid;
    }

    public void setPerMessageRateAndroid(String perMessageRateAndroid) {
        this.perMessageRateAndroid = perMessageRateAndroid;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    private boolean nullField;

    @SerializedName("perMessageRateAndroid")
    private String perMessageRateAndroid;

    @SerializedName("services")
    private String services;

    @SerializedName("description")
    private String description;
}
