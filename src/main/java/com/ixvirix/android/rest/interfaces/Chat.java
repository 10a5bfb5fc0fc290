/*
 * Retrofit declaration of the chat REST endpoints: starting, listing, reading, wiping and rating
 * conversations and messages. Each call takes the "authorization" header value from the caller.
 * Paging is done through offset and limit path segments.
 */
package com.ixvirix.android.rest.interfaces;

import com.ixvirix.android.rest.pojo.request.chat.ChatVsCommonRequest;
import com.ixvirix.android.rest.pojo.response.chat.ArrConvResponse;
import com.ixvirix.android.rest.pojo.response.chat.ReadConversationResponse;
import com.ixvirix.android.rest.pojo.response.chat.StartConversationResponse;
import com.ixvirix.android.rest.pojo.response.chat.conversation_by_uuid.ConversationResponseByUUID;

import io.reactivex.Completable;
import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface Chat {


    @POST("/api/chat/conversation/{userUUID}")
    Observable<StartConversationResponse> startConversation(@Header("authorization") String auth, @Path("userUUID") String uuid);

    /**
     * This template has two segments after /conversation and the next has three, so the segment
     * count decides which endpoint a URL reaches. Retrofit rejects a null offset or limit, since
     * path values must not be null.
     */
    @GET("/api/chat/conversation/{offset}/{limit}")
    Observable<ArrConvResponse> getConversations(@Header("authorization") String auth,
                                                 @Path("offset") Integer offset,
                                                 @Path("limit") Integer limit);

    @GET("/api/chat/conversation/{conversationUUID}/{offset}/{limit}")
    Observable<ConversationResponseByUUID> getConversationByUUID(@Header("authorization") String auth,
                                                                 @Path("conversationUUID") String conversationUUID,
                                                                 @Path("offset") Integer offset,
                                                                 @Path("limit") Integer limit);

    /**
     * This returns the same response type as getConversationByUUID, but it is looked up by the
     * other user's UUID instead of the conversation UUID.
     */
    @GET("/api/chat/user/{userUUID}/{offset}/{limit}")
    Observable<ConversationResponseByUUID> getConversationByUserUUID(@Header("authorization") String auth,
                                                                     @Path("userUUID") String userUUID,
                                                                     @Path("offset") Integer offset,
                                                                     @Path("limit") Integer limit);

    @POST("/api/chat/conversation/read/{conversationUUID}")
    Observable<ReadConversationResponse> readConversation(@Header("authorization") String auth,
                                                          @Path("conversationUUID") String conversationUUID);

    /**
     * Response<Object> gives the caller the HTTP status whatever the body is.
     */
    @POST("/api/chat/conversation/wipe/{conversationUUID}")
    Observable<Response<Object>> wipeConversation(@Header("authorization") String auth,
                                                  @Path("conversationUUID") String conversationUUID);

    /**
     * The rating travels in the request body, while the message UUID is the path segment.
     */
    @POST("/api/chat/message/evaluate/{messageUUID}")
    Completable evaluateMsg(@Header("authorization") String auth,
                            @Path("messageUUID") String messageUUID,
                            @Body ChatVsCommonRequest chatVsCommonRequest);


}
