package com.ixvirix.android.rest.pojo.response.device;

/**
 * The device record as the server stores it.
 */
public class DeviceInfoResponse {
    private String token;
    private String os;
    private String model;

    @Override
    public String toString() {
        return "DeviceInfoResponse{token = '" + token + "', os = '" + os + "', model = '" + model + "'}";
    }
}
