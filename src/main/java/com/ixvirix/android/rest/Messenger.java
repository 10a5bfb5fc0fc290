/*
 * Keeps one Socket.IO chat connection per process as a lazy singleton. The socket is built once
 * with the session access token in its query. init must supply the conversation, receiver and
 * client IDs before anything is sent. connect registers the event handlers, and the disconnect
 * handler removes them again. Incoming messages, signals and errors are turned into calls on the
 * registered Listener. A send made while offline is parked in one slot, triggers connect, and is
 * re-sent from the connect handler after the join is emitted.
 */
package com.ixvirix.android.rest;

import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.ixvirix.android.App;
import com.ixvirix.android.rest.pojo.response.ReceiveSignals;
import com.ixvirix.android.rest.pojo.socketPojo.SocketErrorPojo;
import com.ixvirix.android.utils.Const;

import java.util.UUID;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Messenger {


    public static final String TYPING_START = "typingStart";
    public static final String TYPING_END = "typingEnd";


    private static final String TAG = Messenger.class.getSimpleName();

    private static final String RECEIVE_MSG = "receiveMessages";
    private static final String SEND_MSG = "sendMessage";
    private static final String SEND_SIGNAL = "sendSignal";
    private static final String RECEIVE_SIGNAL = "receiveSignals";
    private static final String JOIN = "join";
    private static final String LEAVE = "leave";
    private static final String AUTH = "auth=";


    /**
     * Key names used in the JSON payloads sent to and read from the server.
     */
    private static final String RECEIVER_UUID = "receiverUUID";
    private static final String CONVERSATION = "conversation";
    private static final String TEXT = "text";
    private static final String CLIENT_ID = "clientId";

    private static final String MESSAGE_UUID = "uuid";
    private static final String SENDER = "sender";
    private static final String CREATE_AT = "createdAt";
    private static final String TYPE = "type";


    private static Messenger instance = null;
    private Socket socket;
    private String convUUID;
    private String psychicUUID;
    private String clientID;
    private Listener listener;

    /**
     * A single pending-send slot, not a queue: a second send while offline overwrites the first.
     */
    private String notSentMessage;
    private String notSentItemID;
    private JSONObject notSentReceipt;

    private static final String ITEM_ID = "itemId";
    private static final String RECEIPT = "receipt";

    private Emitter.Listener connectListener;
    private Emitter.Listener disconnectListener;
    private Emitter.Listener messageListener;
    private Emitter.Listener signalListener;
    private Emitter.Listener errorListener;

    private Messenger() {
        try {

            IO.Options options = new IO.Options();
            options.forceNew = true;
            // The token is read only once, here. A new token takes effect only after release() and
            // a fresh getInstance().
            options.query = AUTH + App.getInstance().getSession().getAccessToken();
            // Only the websocket transport is allowed, so there is no polling fallback.
            options.transports = new String[]{"websocket"};

            socket = IO.socket(Const.CHAT_SERVER_URL, options);
            initEventListeners();
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    public static Messenger getInstance() {
        Log.d(TAG, "getInstance: ");
        if (instance == null) {
            instance = new Messenger();
        }
        return instance;
    }

    public void init(String convUUID, String psychicUUID, String clientID) {
        Log.d(TAG, "init: ");
        this.convUUID = convUUID;
        this.psychicUUID = psychicUUID;
        this.clientID = clientID;
    }

    /**
     * The method references are stored in fields so that off() in handleOnDisconnected can remove
     * the same instances that connect() added.
     */
    private void initEventListeners() {
        connectListener = this::handleOnConnected;
        disconnectListener = this::handleOnDisconnected;
        messageListener = this::onMessageCallback;
        signalListener = this::onSignalCallback;
        errorListener = this::handleOnError;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Handlers are added here and removed only in handleOnDisconnected. A connect while they are
     * still registered, as a send during connecting makes, only opens the socket again.
     */
    public void connect() {
        Log.d(TAG, "connect: ");
        // RECEIVE_MSG acts as the marker for the whole handler set, since all seven handlers are
        // added and removed together.
        if (!socket.hasListeners(RECEIVE_MSG)) {
            socket.on(Socket.EVENT_CONNECT, connectListener);
            socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
            socket.on(RECEIVE_MSG, messageListener);
            socket.on(RECEIVE_SIGNAL, signalListener);
            socket.on(Socket.EVENT_CONNECT_ERROR, errorListener);
            socket.on(Socket.EVENT_CONNECT_TIMEOUT, errorListener);
            socket.on(Socket.EVENT_ERROR, errorListener);
        }

        socket.open();
        socket.connect();
    }


    private void handleOnConnected(final Object... args) {
        Log.d(TAG, "handleOnConnected: ");
        try {
            JSONObject obj = new JSONObject();
            obj.put(CONVERSATION, convUUID);
            socket.emit(JOIN, obj);
            // onJoined fires as soon as the join is emitted, without waiting for any server
            // acknowledgement.
            listener.onJoined();

            // The resend runs after the join, so a parked message goes out on a socket that has
            // already asked to join the conversation.
            resendMessage();
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    private void handleOnError(final Object... args) {
        Log.d(TAG, "handleOnError: ");
        Log.d(TAG, "errorClass = " + args[0].getClass());
        Log.d(TAG, "errorString = " + args[0].toString());

        try {

            // The error payload is parsed from its string form. If that text does not parse into
            // SocketErrorPojo, the Gson exception goes to onError instead.
            SocketErrorPojo error = new Gson().fromJson(args[0].toString(), SocketErrorPojo.class);
            Log.d(TAG, "ksonObj = " + args[0].toString());
            listener.onError(error);
        } catch (Exception e) {
            Log.d(TAG, "error = " + e.getMessage());
            listener.onError(e);
        }
    }

    private void handleOnDisconnected(final Object... args) {
        Log.d(TAG, "handleOnDisconnected: ");
        listener.onDisconnected();
        socket.off(Socket.EVENT_CONNECT, connectListener);
        socket.off(RECEIVE_SIGNAL, signalListener);
        socket.off(RECEIVE_MSG, messageListener);
        socket.off(Socket.EVENT_DISCONNECT, disconnectListener);
        socket.off(Socket.EVENT_CONNECT_ERROR, errorListener);
        socket.off(Socket.EVENT_CONNECT_TIMEOUT, errorListener);
        socket.off(Socket.EVENT_ERROR, errorListener);
        socket.close();
        // A message parked before the disconnect is dropped here and is never re-sent.
        notSentMessage = null;
        notSentItemID = null;
        notSentReceipt = null;
    }

    private void onSignalCallback(final Object[] args) {
        Log.d(TAG, "onSignalCallback: ");

        try {
            // A payload that is not a JSONObject, or lacks "type" or "sender", throws and is
            // reported through onError.
            JSONObject obj = (JSONObject) args[0];
            listener.onSignalReceived(new ReceiveSignals(obj.getString(TYPE), obj.getString(SENDER)));
        } catch (Exception e) {
            listener.onError(e);
        }
    }


    /**
     * text, sender, createdAt and uuid must all be present; any missing key throws and goes to
     * onError.
     */
    private void onMessageCallback(final Object[] args) {
        Log.d(TAG, "onMessageCallback: ");
        try {
            JSONObject obj = (JSONObject) args[0];

            Log.d(TAG, "onMessageCallback: sender = " + obj.getString(SENDER));
            Log.d(TAG, "onMessageCallback: sender = " + obj.getString(SENDER));
            Log.d(TAG, "onMessageCallback: uuid = " + obj.getString(MESSAGE_UUID));
            // The "conversation" key is also read with getString in these log lines, so a message
            // without it throws before the listener is called.
            Log.d(TAG, "onMessageCallback: conversation = " + obj.getString(CONVERSATION));
            Log.d(TAG, "onMessageCallback: text = " + obj.getString(TEXT));
            Log.d(TAG, "onMessageCallback: createdAt = " + obj.getString(CREATE_AT));

            listener.onMsgReceived(obj.getString(TEXT), obj.getString(SENDER), obj.getString(CREATE_AT), obj.getString(MESSAGE_UUID));
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    public void disconnect() {
        Log.d(TAG, "disconnect: ");
        socket.disconnect();
    }


    public synchronized void sendMessage(String msg, String itemID, JSONObject receipt) {
        Log.d(TAG, "receipt =  " + receipt);

        // When connected, the message is emitted at once. Otherwise it is parked, and connect()
        // opens the socket so that handleOnConnected can resend it.
        if (socket.connected()) {
            try {
                JSONObject obj = new JSONObject();
                Log.d(TAG, "sendMessage: ");
                obj.put(RECEIVER_UUID, psychicUUID);
                obj.put(CONVERSATION, convUUID);
                obj.put(TEXT, msg);
                // Each message gets a fresh random clientId, unlike sendSignal, which sends the
                // clientID given to init.
                obj.put(CLIENT_ID, UUID.randomUUID().toString());
                obj.put(ITEM_ID, itemID);
                obj.put(RECEIPT, receipt);

                Log.d(TAG, "msg = " +
                        "\n_____________\n" +
                        "" + obj.toString());

                socket.emit(SEND_MSG, obj);
            } catch (Exception e) {
                Log.d(TAG, "sendMsg error = " + e.getMessage());
                listener.onError(e);
            }
        } else {
            notSentMessage = msg;
            notSentItemID = itemID;
            notSentReceipt = receipt;
            connect();
        }
    }

    /**
     * Runs from the connect handler, where the socket is connected, so sendMessage emits directly;
     * the queue is cleared afterwards. Both hold the lock, so a message queued meanwhile on
     * another thread is not cleared unsent.
     */
    private synchronized void resendMessage() {
        if (notSentMessage != null) {
            sendMessage(notSentMessage, notSentItemID, notSentReceipt);
            notSentMessage = null;
            notSentItemID = null;
            notSentReceipt = null;
        }
    }


    /**
     * The signal is emitted whatever the connection state. It is neither parked nor re-sent the
     * way sendMessage does.
     */
    public void sendSignal(String signal) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(CONVERSATION, convUUID);
            obj.put(TYPE, signal);
            obj.put(CLIENT_ID, clientID);
            socket.emit(SEND_SIGNAL, obj);
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    public void leaveConversation() {
        Log.d(TAG, "leaveConversation: ");
        try {
            JSONObject obj = new JSONObject();
            obj.put(CONVERSATION, convUUID);
            socket.emit(LEAVE, obj);
            // The leave event is emitted before disconnecting. Cleanup of handlers and the parked
            // message happens in handleOnDisconnected when the disconnect event fires.
            disconnect();
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    public boolean isDisconnected() {
        return socket == null || !socket.connected();
    }

    // drops the singleton so the next getInstance() builds a new socket
    public static void release() {
        instance = null;
    }


    /**
     * Connection, parse and send failures all reach onError. Socket error payloads are passed as a
     * parsed SocketErrorPojo, and every other failure is passed as the caught exception.
     */
    public interface Listener {
        void onError(Throwable error);

        void onDisconnected();

        void onJoined();

        void onMsgReceived(String msg, String senderUUID, String createdAt, String uuid);

        void onSignalReceived(ReceiveSignals signals);

    }


}
