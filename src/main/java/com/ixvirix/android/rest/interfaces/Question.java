/*
 * Retrofit declaration of the question endpoints, paged by offset and limit, with no authorization
 * header on any call.
 */
package com.ixvirix.android.rest.interfaces;

import com.ixvirix.android.rest.pojo.response.question.QuestionPojo;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface Question {
    @GET("/api/question/{categoryID}/{offset}/{limit}")
    Observable<QuestionPojo> getListQuestions(@Path("categoryID") Integer categoryID, @Path("offset") Integer offset, @Path("limit") Integer limit);

    @GET("/api/question/category/{offset}/{limit}")
    Observable<QuestionPojo> getListCategories(@Path("offset") Integer offset, @Path("limit") Integer limit);

    /**
     * This is the same URL as getListCategories, but it returns a Retrofit Call, which is run with
     * execute or enqueue instead of being subscribed to.
     */
    @GET("/api/question/category/{offset}/{limit}")
    Call<QuestionPojo> getList(@Path("offset") Integer offset, @Path("limit") Integer limit);
}
