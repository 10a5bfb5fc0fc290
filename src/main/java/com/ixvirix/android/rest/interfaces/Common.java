/*
 * Retrofit declaration of shared lookup endpoints: paged purchasable items and earnings, and the
 * supported app versions for an OS. The first two send the caller's authorization header, and
 * getVersions sends none.
 */
package com.ixvirix.android.rest.interfaces;

import com.ixvirix.android.rest.pojo.response.common.get_earnings_pojo.EarningsPojo;
import com.ixvirix.android.rest.pojo.response.common.list_of_supported_versions.VersionsModel;
import com.ixvirix.android.rest.pojo.response.common.purchasable_items.PurchasableItemPojo;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Common {

    /**
     * The OS is a path segment here, placed before offset and limit.
     */
    @GET("/api/common/item/{os}/{offset}/{limit}")
    Observable<PurchasableItemPojo> getPurchasableItems(@Header("authorization") String auth,
                                                        @Path("os") String os,
                                                        @Path("offset") Integer offset,
                                                        @Path("limit") Integer limit);

    @GET("/api/common/earnings/{offset}/{limit}")
    Observable<EarningsPojo> getEarnings(@Header("authorization") String auth,
                                         @Path("offset") Integer offset,
                                         @Path("limit") Integer limit);



    /**
     * Here the OS goes in the query string as ?os=, not in the path.
     */
    @GET("/api/common/versions")
    Observable<VersionsModel> getVersions(@Query("os") String os);
}
