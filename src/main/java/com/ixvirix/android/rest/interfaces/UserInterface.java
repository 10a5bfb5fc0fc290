/*
 * Retrofit declaration of the profile endpoints for both user kinds, the paged psychic list and
 * token refresh. Each call except refreshToken passes a caller-supplied auth header value.
 */
package com.ixvirix.android.rest.interfaces;

import com.ixvirix.android.rest.pojo.request.RefreshTokenRequest;
import com.ixvirix.android.rest.pojo.request.user.PsychicRequestBody;
import com.ixvirix.android.rest.pojo.request.user.UserRequestBody;
import com.ixvirix.android.rest.pojo.response.auth.LogInResponse;
import com.ixvirix.android.rest.pojo.response.user.FullUser;
import com.ixvirix.android.rest.pojo.response.user.ListFullUser;
import com.ixvirix.android.rest.pojo.response.user.Profile;
import com.ixvirix.android.rest.pojo.response.user.User;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserInterface {
    /**
     * With no leading slash, this path is resolved relative to the base URL's path, while the
     * "/api/..." paths resolve from the host root. It also sends X-AUTH-TOKEN instead of
     * "authorization".
     */
    @POST("user/avatar")
    Observable<User> uploadAvatar(@Header("X-AUTH-TOKEN") String auth, @Body UserRequestBody body);

    @PUT("/api/user/non-psychic/profile")
    Observable<Profile> updateUser(@Header("authorization") String auth, @Body UserRequestBody body);

    @GET("/api/user/non-psychic/profile/{uuid}")
    Observable<FullUser> getNonPsychicProfileByUUID(@Header("authorization") String auth, @Path("uuid") String uuid);

    @GET("/api/user/psychic/profile/{uuid}")
    Observable<FullUser> getPsychicProfileByUUID(@Header("authorization") String auth, @Path("uuid") String uuid);

    @PUT("/api/user/psychic/profile")
    Observable<Profile> updatePsychic(@Header("authorization") String auth, @Body PsychicRequestBody body);

    @GET("/api/user/psychic/profile")
    Observable<FullUser> getPsychicProfile(@Header("authorization") String auth);

    @GET("/api/user/non-psychic/profile")
    Observable<FullUser> getNonPsychicProfile(@Header("authorization") String auth);

    /**
     * The order value is sent as ?order=, and Retrofit leaves a null value out of the query.
     */
    @GET("/api/user/psychic/{offset}/{limit}")
    Observable<ListFullUser> getListPsychics(@Header("authorization") String auth, @Path("offset") Integer offset, @Path("limit") Integer limit, @Query("order") String order);

    /**
     * No auth header is sent here: the refresh token travels in the body, and the reply has the
     * same shape as login's.
     */
    @POST("/api/user/refreshToken")
    Observable<LogInResponse> refreshToken(@Body RefreshTokenRequest tokenRequest);
}
