/*
 * Retrofit declaration of the device endpoints: the same /api/device path is fetched with GET and
 * updated with POST. Both calls carry the caller's authorization header and return
 * DeviceInfoResponse.
 */
package com.ixvirix.android.rest.interfaces;

import com.ixvirix.android.rest.pojo.request.device.DeviceRequest;
import com.ixvirix.android.rest.pojo.response.device.DeviceInfoResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface Device {

    @GET("/api/device")
    Observable<DeviceInfoResponse> getDeviceInfo(@Header("authorization") String currentAuthHeader);

    @POST("/api/device")
    Observable<DeviceInfoResponse> updateDeviceInfo(@Header("authorization") String currentAuthHeader, @Body DeviceRequest deviceRequest);
}
