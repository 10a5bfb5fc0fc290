package com.ixvirix.android.rest.pojo.request.device;

public class DeviceRequest {
    private final String token;
    private final String os;
    private final String model;

    public DeviceRequest(String token, String os, String model) {
        this.token = token;
        this.os = os;
        this.model = model;
    }
}
