/*
 * Request body carrying a user's gender and birth details as five strings, each under the JSON key
 * of the same name. The full constructor fills all five at once, while the no-argument one leaves
 * them null for the setters. Under Gson's default settings any field that is still null is left
 * out, so a body can carry only the keys that were set.
 */
package com.ixvirix.android.rest.pojo.request.user;

import com.google.gson.annotations.SerializedName;

public class UserRequestBody {

    @SerializedName("gender")
    private String gender;

    /**
     * The date and time are plain strings, sent exactly as given, with no parsing or format check
     * here.
     */
    @SerializedName("birthDate")
    private String birthDate;

    @SerializedName("birthTime")
    private String birthTime;

    @SerializedName("birthCountry")
    private String birthCountry;

    @SerializedName("birthStateCity")
    private String birthStateCity;

    public UserRequestBody(String gender, String birthDate, String birthTime, String birthCountry, String birthStateCity) {
        this.gender = gender;
        this.birthDate = birthDate;
        this.birthTime = birthTime;
        this.birthCountry = birthCountry;
        this.birthStateCity = birthStateCity;
    }

    public UserRequestBody() {
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getBirthTime() {
        return birthTime;
    }

    public void setBirthTime(String birthTime) {
        this.birthTime = birthTime;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public void setBirthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
    }

    public String getBirthStateCity() {
        return birthStateCity;
    }

    public void setBirthStateCity(String birthStateCity) {
        this.birthStateCity = birthStateCity;
    }
}
