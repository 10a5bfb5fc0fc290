/*
 * Retrofit declaration of the account endpoints, each returning an RxJava type that performs the
 * request when subscribed. login, register and the two reset calls send no auth header. The others
 * take the "authorization" header value exactly as the caller passes it.
 */
package com.ixvirix.android.rest.interfaces;

import com.ixvirix.android.rest.pojo.request.auth.AuthRequest;
import com.ixvirix.android.rest.pojo.request.auth.ChangePassRequest;
import com.ixvirix.android.rest.pojo.request.auth.ResetPassRequest;
import com.ixvirix.android.rest.pojo.response.auth.LogInResponse;
import com.ixvirix.android.rest.pojo.response.user.User;

import io.reactivex.Completable;
import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface Auth {

    @POST("/api/user/auth-local")
    Observable<LogInResponse> login(@Body AuthRequest authRequest);

    @POST("/api/user/non-psychic/registration/email")
    Observable<User> register(@Body AuthRequest authRequest);

    /**
     * Response<Void> exposes the HTTP status and ignores the body. A Completable, as used for the
     * password calls, only signals success or error.
     */
    @POST("/api/user/logout")
    Observable<Response<Void>> logout(@Header("authorization") String auth);

    @DELETE("/api/user/delete-own-acc")
    Observable<Response<Void>> deleteAccount(@Header("authorization") String auth);

    @PUT("/api/user/password")
    Completable changePass(@Header("authorization") String auth, @Body ChangePassRequest changePassRequest);

    @PUT("/api/user/password/reset/email")
    Completable resetPass(@Body ResetPassRequest resetPassRequest);

    @POST("/api/user/password/reset/set")
    Completable resetPassSet(@Body ResetPassRequest resetPassRequest);

}
