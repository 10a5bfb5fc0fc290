package stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's backend, which can't be had here: the REST API of rest/interfaces and the
 * socket.io chat namespace /chat, both on one port of 127.0.0.1 (netty-socketio serves the
 * socket; the other HTTP requests are routed to the REST handler beside it).
 */
public class StubBackend {

    public final Store store = new Store();
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private SocketIOServer server;
    private SocketIONamespace chat;

    /** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:40123/. */
    public String start() {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(0);
        config.setAllowCustomRequests(true);
        config.setAuthorizationListener(data -> {
            synchronized (store) {
                try {
                    store.auth(data.getSingleUrlParam("auth"));
                    return true;
                } catch (Store.ApiError e) {
                    return false;
                }
            }
        });
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "rest", new Rest());
            }
        });
        chat = server.addNamespace("/chat");
        chat.addEventListener("join", Map.class, (client, data, ack) -> {
            synchronized (store) {
                store.conversation(sender(client), String.valueOf(data.get("conversation")));
            }
            client.joinRoom(String.valueOf(data.get("conversation")));
        });
        chat.addEventListener("leave", Map.class, (client, data, ack) -> client.leaveRoom(String.valueOf(data.get("conversation"))));
        chat.addEventListener("sendMessage", Map.class, this::onSendMessage);
        ChannelFuture future = (ChannelFuture) server.startAsync().syncUninterruptibly();
        int port = ((InetSocketAddress) future.channel().localAddress()).getPort();
        return "http://127.0.0.1:" + port + "/";
    }

    public void stop() {
        server.stop();
    }

    private Store.Account sender(SocketIOClient client) {
        return store.auth(client.getHandshakeData().getSingleUrlParam("auth"));
    }

    /** Stores the message and sends it to the conversation's room, sender included; a refusal goes back as "error". */
    private void onSendMessage(SocketIOClient client, Map<?, ?> data, Object ack) {
        Map<String, Object> out;
        try {
            synchronized (store) {
                Store.Account account = sender(client);
                Store.Conversation conversation = store.conversation(account, String.valueOf(data.get("conversation")));
                Object text = data.get("text");
                out = store.message(store.send(account, conversation, text == null ? null : text.toString(), data.get("receipt") != null));
            }
        } catch (Store.ApiError e) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", Long.parseLong(e.code));
            error.put("info", e.getMessage());
            error.put("clientId", data.get("clientId"));
            client.sendEvent("error", error);
            return;
        }
        chat.getRoomOperations(String.valueOf(out.get("conversation"))).sendEvent("receiveMessages", out);
    }

    /** The REST API; each answer is JSON, errors are {"code", "info"} with their HTTP status. */
    @ChannelHandler.Sharable
    private class Rest extends SimpleChannelInboundHandler<FullHttpRequest> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            QueryStringDecoder uri = new QueryStringDecoder(request.uri());
            String body = request.content().toString(StandardCharsets.UTF_8);
            int status = 200;
            Object answer;
            try {
                synchronized (store) {
                    answer = route(request.method().name(), uri.path().split("/"), uri,
                            request.headers().get("authorization"),
                            body.isEmpty() ? null : gson.fromJson(body, JsonObject.class));
                }
            } catch (Store.ApiError e) {
                status = e.status;
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("code", e.code);
                error.put("info", e.getMessage());
                answer = error;
            } catch (RuntimeException e) {
                status = 400;
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("code", "400");
                error.put("info", String.valueOf(e));
                answer = error;
            }
            byte[] json = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(json));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, json.length);
            response.headers().set(HttpHeaderNames.CONNECTION, "close");
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /** p is the path split at "/", so p[1] is "api" and p[2] the area. */
    private Object route(String method, String[] p, QueryStringDecoder uri, String token, JsonObject body) {
        String route = method + " " + String.join("/", p).replaceAll("/[^/]*[0-9][^/]*", "/#");
        Map<String, Object> none = new LinkedHashMap<>();
        switch (route) {
            case "POST /api/user/auth-local":
                return store.login(body);
            case "POST /api/user/non-psychic/registration/email":
                return store.register(body);
            case "POST /api/user/refreshToken":
                return store.refresh(body);
            case "PUT /api/user/password/reset/email":
                store.resetPassword(body);
                return none;
            case "POST /api/user/password/reset/set":
                store.setPassword(body);
                return none;
            case "GET /api/common/versions":
                return store.versions();
            case "GET /api/question/category/#/#":
                return store.categories(Integer.parseInt(p[4]), Integer.parseInt(p[5]));
            case "GET /api/question/#/#/#":
                return store.questions(Integer.parseInt(p[3]), Integer.parseInt(p[4]), Integer.parseInt(p[5]));
            default:
                break;
        }
        Store.Account me = store.auth(token);
        switch (route) {
            case "POST /api/user/logout":
                store.logout(me);
                return none;
            case "DELETE /api/user/delete-own-acc":
                store.deleteAccount(me);
                return none;
            case "PUT /api/user/password":
                store.changePassword(me, body);
                return none;
            case "GET /api/user/non-psychic/profile":
            case "GET /api/user/psychic/profile":
                return store.fullUser(me);
            case "PUT /api/user/non-psychic/profile":
                return store.updateProfile(me, body, "gender", "birthDate", "birthTime", "birthCountry", "birthStateCity");
            case "PUT /api/user/psychic/profile":
                return store.updateProfile(me, body, "services", "description", "perMessageRateAndroid", "perMessageRateIOS");
            case "GET /api/user/non-psychic/profile/#":
                return store.fullUser(store.account(p[5], "user"));
            case "GET /api/user/psychic/profile/#":
                return store.fullUser(store.account(p[5], "psychic"));
            case "GET /api/user/psychic/#/#":
                return store.psychics(Integer.parseInt(p[4]), Integer.parseInt(p[5]), param(uri, "order"));
            case "POST /api/chat/conversation/#":
                return store.startConversation(me, p[4]);
            case "GET /api/chat/conversation/#/#":
                return store.conversations(me, Integer.parseInt(p[4]), Integer.parseInt(p[5]));
            case "GET /api/chat/conversation/#/#/#":
                return store.history(me, store.conversation(me, p[4]), Integer.parseInt(p[5]), Integer.parseInt(p[6]));
            case "GET /api/chat/user/#/#/#":
                Store.Conversation c = store.between(me, p[4]);
                if (c == null) {
                    throw new Store.ApiError(404, "404", "no conversation with this user");
                }
                return store.history(me, c, Integer.parseInt(p[5]), Integer.parseInt(p[6]));
            case "POST /api/chat/conversation/read/#":
                return store.read(me, store.conversation(me, p[5]));
            case "POST /api/chat/conversation/wipe/#":
                store.wipe(me, store.conversation(me, p[5]));
                return none;
            case "POST /api/chat/message/evaluate/#":
                store.evaluate(me, p[5], body);
                return none;
            case "GET /api/common/earnings/#/#":
                return store.earnings(me, Integer.parseInt(p[4]), Integer.parseInt(p[5]));
            case "POST /api/device":
                return store.device(me, body);
            default:
                throw new Store.ApiError(404, "404", "no route " + route);
        }
    }

    private static String param(QueryStringDecoder uri, String name) {
        return uri.parameters().containsKey(name) ? uri.parameters().get(name).get(0) : null;
    }
}
