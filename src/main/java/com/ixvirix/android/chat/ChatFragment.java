/*
 * Runs a one-to-one chat between the signed-in user and one psychic, whose JSON and conversation
 * id arrive as fragment arguments. Startup connects the messenger, fetches the free-message count
 * and the psychic's full profile, and then either pages history from the REST API or shows timed
 * greeting entries. Sending passes through gates in order: profile completeness, a fresh
 * free-message count, and then either a direct send or an in-app purchase. A successful purchase
 * sends the stored text with its receipt through onPurchasesUpdated. New entries go to index 0 of
 * messagesList, and older history pages are appended at the end.
 */
package com.ixvirix.android.chat;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.billing.BillingManager;
import com.ixvirix.android.bus.QuestionEvent;
import com.ixvirix.android.chat.adapters.UserChatAdapter;
import com.ixvirix.android.chat.question.CategoriesFragment;
import com.ixvirix.android.firebase.Events;
import com.ixvirix.android.profile.EditProfileFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.request.chat.ChatVsCommonRequest;
import com.ixvirix.android.rest.pojo.response.FullMessagePojo;
import com.ixvirix.android.rest.pojo.response.auth.LogInResponse;
import com.ixvirix.android.rest.pojo.response.chat.conversation_by_uuid.Datum;
import com.ixvirix.android.rest.pojo.response.user.FullUser;
import com.ixvirix.android.rest.pojo.response.user.User;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.FirebaseUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Implements the adapter listener so star ratings from message rows reach sendStars, and the
 * billing listener so purchase results reach onPurchasesUpdated.
 */
public class ChatFragment extends BaseChatFragment implements
        UserChatAdapter.Listener,
        BillingManager.BillingUpdatesListener{

    /**
     * When true, showAutoMsg loads server history instead of greetings; greeting branches set it
     * once their last greeting is added.
     */
    private boolean autoMsgFlag;
    /**
     * Caches a passed profile check so later sends skip the network call; nothing here sets it
     * back to false.
     */
    private boolean profileDoneFlag;
    /**
     * Picks the delayed greeting sequence in showAutoMsg when no history is loaded.
     */
    private boolean notExistConversation;
    private String psychicUUID;
    /**
     * Seeded from the session in showAutoMsg, replaced by each getFreeMSg response, and
     * decremented locally after a free send.
     */
    private int freeMsg;
    /**
     * Trimmed chat text captured on send; reused after a purchase completes and by addNotPaidMsg
     * when it is cancelled.
     */
    private String userMsg;
    /**
     * Null until getPsychicProfile succeeds; getMsgPrice reads its rate, so billing must wait for
     * that call.
     */
    private FullUser fullPsychic;
    private User psychic;
    /**
     * Server message count from the latest history page, without the locally added entries.
     */
    private long total;
    private BillingManager billingManager;
    /**
     * Set to 3 or 4 by startBillingDialog; onPurchasesUpdated sends nothing for any other value.
     */
    private int itemId;

    public ChatFragment() {
    }

    /**
     * All four values are read back in onCreate under the same Const keys.
     */
    public static ChatFragment newInstance(String psychicJson, String convUUID, boolean autoMsgFlag, boolean notExistConversation){
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(Const.JSON, psychicJson);
        args.putString(Const.CONV_UUID, convUUID);
        args.putBoolean(Const.AUTO_MSG_FLAG, autoMsgFlag);
        args.putBoolean(Const.NOT_EXIST_CONVERSATION, notExistConversation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets onEvent receive chosen questions; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        handler = new Handler();

        String psychicJson = null;
        if(getArguments() != null){
            psychicJson = getArguments().getString(Const.JSON);
            convUUID = getArguments().getString(Const.CONV_UUID);
            this.autoMsgFlag = getArguments().getBoolean(Const.AUTO_MSG_FLAG);
            this.notExistConversation = getArguments().getBoolean(Const.NOT_EXIST_CONVERSATION);
        }
        Gson gson = new Gson();
        psychic = gson.fromJson(psychicJson, User.class);
        psychicUUID = psychic.getUuid();

        // The messenger must be initialised with this conversation and psychic before connect;
        // later sends and received messages go through it.
        messenger.init(convUUID, psychicUUID, null);
        messenger.connect();

        changeSoftInputMode();
        // Both requests run without a follow-up action, so they only warm freeMsg, the session and
        // fullPsychic for later sends.
        Action runnable = () -> {
            getFreeMSg(null);
            getPsychicProfile(null);
        };
        ErrorUtils.checkInternetConnection(runnable, getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        setupToolbar(view, psychic.getName());

        recyclerView = view.findViewById(R.id.reyclerview_message_list);
        editTextChat = view.findViewById(R.id.edittext_chatbox);
        adapter = new UserChatAdapter(messagesList, getContext(), psychicUUID, this, this);

        setRecyclerParams();
        goToIdeas(view);
        showAutoMsg();
        initListeners(view);
        return view;
    }

    @Override
    public void onStart() {
        // Releases any manager left from an earlier start so that only one billing connection is
        // held per visible fragment.
        super.onStart();
        if(billingManager != null) {
            billingManager.release();
        }
        billingManager = new BillingManager(getActivity(), this);
    }

    @Override
    public void onStop() {
        // A manager whose service never connected is not released here; it stays until the next
        // onStart replaces it.
        if(billingManager != null && billingManager.mIsServiceConnected) {
            billingManager.release();
            billingManager = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so that events stop reaching a destroyed view.
        EventBus.getDefault().unregister(this);

        if(billingManager != null && billingManager.mIsServiceConnected) {
            billingManager.release();
        }
    }

    @Override
    public void requestMessages(int offset, boolean goBottom){
        ErrorUtils.checkInternetConnection(() -> disposable.add(Api.getInstance().chat()
                        .getConversationByUUID(
                                App.getInstance().getSession().getAccessToken(),
                                convUUID,
                                offset,
                                10)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(conversation -> {
                            String userUUID = App.getInstance().getSession().getUser().getUuid();

                            // The adapter count is the server total plus the entries added
                            // locally, so paging knows how many rows exist.
                            total = conversation.getPagination().getTotal();
                            adapter.updateTotal(total + countAutoMessages);
                            adapter.notifyDataSetChanged();
                            if(psychic.getAvatar() != null) adapter.setAvatar(psychic.getAvatar().toString());

                            List<Datum> msgList = conversation.getData();
                            // Stays null when no server message anchors the first greeting, which
                            // then takes the current time.
                            String timeOfCreation = null;
                            String createdAt = "";

                            for (int i = 0; i < msgList.size(); i++) {
                                String sender = msgList.get(i).getSender();
                                // For the user's own message, the canned reply is added first so
                                // that it sits nearer index 0, after the message in time, and it
                                // is counted as an auto message.
                                if (sender.equals(userUUID)) {
                                    messagesList.add(new FullMessagePojo(
                                            getString(R.string.third_psychic_msg),
                                            getString(R.string.third_psychic_msg),
                                            timeFormatter(msgList.get(i).getCreatedAt()),
                                            parseDate(msgList.get(i).getCreatedAt())));

                                    messagesList.add(new FullMessagePojo(
                                            msgList.get(i).getSender(),
                                            msgList.get(i).getText(),
                                            timeFormatter(msgList.get(i).getCreatedAt()),
                                            msgList.get(i).getUuid(),
                                            parseDate(msgList.get(i).getCreatedAt())));
                                    // Keeps the running local count in step, so the size check
                                    // below and the adapter total include the extra canned
                                    // entries.
                                    countAutoMessages++;
                                } else {
                                    // Psychic messages carry their star value and the psychic's
                                    // name so that their rows can show ratings.
                                    messagesList.add(new FullMessagePojo(
                                            msgList.get(i).getSender(),
                                            msgList.get(i).getText(),
                                            timeFormatter(msgList.get(i).getCreatedAt()),
                                            msgList.get(i).getUuid(),
                                            (Double) msgList.get(i).getStars(),
                                            parseDate(msgList.get(i).getCreatedAt()),
                                            psychic.getName()));
                                }

                                // The list size reaches the server total plus local entries only
                                // at the oldest message overall. Its createdAt, passed with 80000
                                // to getTimeForAutoMsg, becomes the time of the first greeting.
                                if(messagesList.size() == total + countAutoMessages){
                                    createdAt = msgList.get(i).getCreatedAt();
                                    Log.d(TAG, "requestMessages: " + createdAt);
                                    timeOfCreation = getTimeForAutoMsg(createdAt, 80000);
                                }
                            }

                            // Detects the last page. With a total of 25, offset 20 gives 30 >= 25,
                            // so the greeting is appended at the oldest end; offset 10 gives 20 <
                            // 25, so no greeting is added.
                            if(offset + 10 >= total){
                                addAutoMsg(getString(R.string.first_psychic_msg),
                                        false,
                                        timeOfCreation,
                                        createdAt);
                                countAutoMessages++;
                            }

                            adapter.updateTotal(total + countAutoMessages);
                            adapter.notifyDataSetChanged();
                            if(goBottom) goBottom(recyclerView);
                            // Marks the conversation read only after the page is shown.
                            Action runnable = () -> readConversation(convUUID);
                            ErrorUtils.checkInternetConnection(runnable, getContext());
                        }, error -> {
                            // If the token can be refreshed, the same page request is retried with
                            // the same offset and scroll flag; any other error is only logged.
                            boolean isSuccRefreshToken =
                                    Utils.checkAndRefreshAccessToken(
                                            getActivity(),
                                            error,
                                            disposable,
                                            () -> requestMessages(offset, goBottom));
                            if (isSuccRefreshToken) {
                                return;
                            }
                            Log.d(TAG, "error = " + error.getMessage());
                        })),
                getContext());
    }

    @Override
    public void onMsgReceived(String msg, String sender, String createdAt, String msgUuid) {
        FullMessagePojo fullMessagePojo = new FullMessagePojo();
        fullMessagePojo.setSender(sender);
        fullMessagePojo.setText(msg);
        fullMessagePojo.setTime(timeFormatter(createdAt));
        fullMessagePojo.setTimeL(parseDate(createdAt));
        fullMessagePojo.setUuid(msgUuid);
        fullMessagePojo.setName(psychic.getName());
        getActivity().runOnUiThread(() -> {
            messagesList.add(0, fullMessagePojo);
            adapter.notifyDataSetChanged();

            String userUUID = App.getInstance().getSession().getUser().getUuid();
            // After an echo of the user's own message, a canned reply is inserted one second
            // later, as history loading also shows.
            if (sender.equals(userUUID)) {
                handler.postDelayed(() -> {
                    addAutoMsg(getString(R.string.third_psychic_msg),
                            true,
                            null,
                            null);
                    adapter.notifyDataSetChanged();
                    goBottom(recyclerView);
                }, 1000);
            }
            goBottom(recyclerView);
        });

        // Every received message, from either side, marks the conversation read and consumes the
        // last purchased product.
        Action runnable = () -> readConversation(convUUID);
        ErrorUtils.checkInternetConnection(runnable, getContext());
        billingManager.consumeLastProduct();
    }

    @Override
    public void sendStars(String msgUuid, Number stars) {
        ErrorUtils.checkInternetConnection(() -> disposable.add(Api.getInstance().chat().evaluateMsg(
                App.getInstance().getSession().getAccessToken(),
                msgUuid,
                new ChatVsCommonRequest(stars.intValue()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    Log.d(TAG, "rated!");
                }, error -> {
                    // On an expired token the same rating is retried after refresh; other errors
                    // go to onError and a toast.
                    boolean isSuccRefreshToken =
                            Utils.checkAndRefreshAccessToken(
                                    getActivity(),
                                    error,
                                    disposable,
                                    () -> sendStars(msgUuid, stars));
                    if (isSuccRefreshToken) {
                        return;
                    }
                    onError(error);
                    Toast.makeText(getContext(), "" + error.getMessage(), Toast.LENGTH_LONG).show();
                })),
                getContext());
    }

    /**
     * Keeps both session tokens but stores the freshly returned user, so the session's
     * free-message count matches the server. The action runs only on success; on error it is
     * dropped and onError handles it.
     */
    private void getFreeMSg(Action action) {
        disposable.add(Api.getInstance().user().getNonPsychicProfile(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    LogInResponse logInResponse = new LogInResponse();
                    logInResponse.setAccessToken(App.getInstance().getSession().getAccessToken());
                    logInResponse.setRefreshToken(App.getInstance().getSession().getRefreshToken());
                    logInResponse.setUser(response.getUser());
                    App.getInstance().setSession(logInResponse);
                    freeMsg = response.getUser().getFreeMessages();
                    Log.d(TAG, "getFreeMSg: = " + freeMsg);
                    Log.d(TAG, "getFreeMSg:222 = " + response.getUser().getFreeMessages());
                    if (action != null) action.run();
                }, this::onError));
    }

    /**
     * The categories screen is stacked over topContainer; a chosen question returns through
     * QuestionEvent to onEvent.
     */
    private void goToIdeas(View view) {
        final View lightBulb = view.findViewById(R.id.light_bulb);
        lightBulb.setOnClickListener(v -> {
            ErrorUtils.checkInternetConnection(() -> getFragmentManager()
                .beginTransaction()
                .add(R.id.topContainer, CategoriesFragment.newInstance())
                .addToBackStack("chat")
                .commit(), getContext());
            Utils.hideKeyboard(getContext(), getView());
        });
    }

    private void initListeners(View view){
        final View sendMsg = view.findViewById(R.id.button_chatbox_send);
        // A send goes on to the free-message check only when the profile check reports true.
        sendMsg.setOnClickListener(v -> {
            checkProfileDone(isProfileDone -> {
                Log.d(TAG, "initListeners: checkProfileDone " + isProfileDone);
                if(isProfileDone) checkFreeMsg();
            });
        });

        final View editProfile = view.findViewById(R.id.button_profile);
        editProfile.setOnClickListener(v -> {
            openUserBirthProfile();
        });
    }

    /**
     * Uses the cached result when present; Rx Consumer.accept declares Exception, so the direct
     * call needs the catch.
     */
    private void checkProfileDone(Consumer<Boolean> consumer){
        if(profileDoneFlag){
            try {
                consumer.accept(true);
            } catch (Exception e){
                Log.e(TAG, "checkProfileDone: ", e);
            }
        } else {
            ErrorUtils.checkInternetConnection(() -> getNonPsychicProfile(consumer), getContext());
        }
    }

    /**
     * The profile is complete when gender is not the unspecified value and birth date, time,
     * country and city are all non-null. If not, a dialog lists the missing items and the consumer
     * gets false.
     */
    private void getNonPsychicProfile(Consumer<Boolean> consumer){
        disposable.add(Api.getInstance().user().getNonPsychicProfile(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    String gender = response.getProfile().getGender();
                    String birthDate = response.getProfile().getBirthDate();
                    String birthTime = response.getProfile().getBirthTime();
                    String birthCountry = response.getProfile().getBirthCountry();
                    String birthCity = response.getProfile().getBirthStateCity();
                    Log.d(TAG,"gender = "+gender);
                    // Gender is compared with equals, so the profile must return a non-null
                    // gender.
                    if ((gender.equals(Const.GENDER_UNSPECIFIED)) ||
                            (birthDate == null) ||
                            (birthTime == null) ||
                            (birthCountry == null) ||
                            (birthCity == null)){
                        startErrorDialog(getErrorMessage(gender, birthDate, birthTime, birthCountry, birthCity));
                        consumer.accept(false);
                    } else {
                        profileDoneFlag = true;
                        consumer.accept(true);
                    }
                }, error -> {
                    boolean isSuccRefreshToken =
                            Utils.checkAndRefreshAccessToken(
                                    getActivity(),
                                    error,
                                    disposable,
                                    () -> getNonPsychicProfile(consumer));
                    if (isSuccRefreshToken) {
                        return;
                    }
                    onError(error);
                }));
    }

    /**
     * Builds a header, a blank line and one line per missing field. With only the birth time and
     * city missing, the result is the header, the blank line, the time label and the city label.
     */
    private StringBuilder getErrorMessage(
            String gender,
            String birthDate,
            String birthTime,
            String birthCountry,
            String birthCity
    ) {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.msg_dialog_chat));
        builder.append("\n\n");
        if (gender.equals(Const.GENDER_UNSPECIFIED)) {
            builder.append(getString(R.string.gender));
            builder.append("\n");
        }
        if (birthDate == null) {
            builder.append(getString(R.string.date_birth));
            builder.append("\n");
        }
        if (birthTime == null) {
            builder.append(getString(R.string.time_birth));
            builder.append("\n");
        }
        if (birthCountry == null) {
            builder.append(getString(R.string.country_birth));
            builder.append("\n");
        }
        if (birthCity == null) {
            builder.append(getString(R.string.city_birth));
            builder.append("\n");
        }
        return builder;
    }

    /**
     * The positive button leads straight to the profile editor, so the user can fill in what is
     * missing.
     */
    private void startErrorDialog(StringBuilder builder) {
        String msg = new String(builder);
        new AlertDialog.Builder(getContext())
                .setTitle(ErrorUtils.changeFont(getString(R.string.missing_birth_data), getContext(), Const.MEDIUM_FONT))
                .setMessage(ErrorUtils.changeFont(msg, getContext(), Const.LIGHT_FONT))
                .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), getContext(), Const.BOLD_FONT), (dialogInterface, i) -> {
                    openUserBirthProfile();
                })
                .create().show();

    }

    /**
     * The editor is added over topContainer on the activity's fragment manager with a back-stack
     * entry, and this fragment is its listener.
     */
    private void openUserBirthProfile(){
        final EditProfileFragment fragment = EditProfileFragment.newInstance(false);
        fragment.setListener(this);
        hideKeyboard();

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.topContainer, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Reads the free count from the session, because getFreeMSg may not have returned yet. With no
     * history wanted and an existing conversation, greetings appear at once; otherwise the first
     * greeting appears after one second and the second two seconds later.
     */
    private void showAutoMsg(){
        Log.d(TAG, "userFreemsg = " + App.getInstance().getSession().getUser().getFreeMessages());
        freeMsg = App.getInstance().getSession().getUser().getFreeMessages();
        if(autoMsgFlag){
            Action runnable = () -> requestMessages(0, true);
            ErrorUtils.checkInternetConnection(runnable, getContext());
        } else if (!notExistConversation) {
            // Both greetings are inserted at index 0, so the second one lands on the newer side of
            // the first.
            addAutoMsg(getString(R.string.first_psychic_msg),
                    true,
                    null,
                    null);
            Log.d(TAG, "freemsg = " + freeMsg);
            if (freeMsg > 0){
                addAutoMsg(getString(R.string.second_psychic_msg),
                        true,
                        null,
                        null);
            }

            adapter.notifyDataSetChanged();
            goBottom(recyclerView);
            autoMsgFlag = true;
        } else {
            handler.postDelayed(() -> {
                addAutoMsg(getString(R.string.first_psychic_msg), true, null, null);
                adapter.notifyDataSetChanged();
                goBottom(recyclerView);
                // The second greeting and the autoMsgFlag update happen only while free messages
                // remain.
                if (freeMsg > 0) {
                    handler.postDelayed(() -> {
                        addAutoMsg(getString(R.string.second_psychic_msg),
                                true,
                                null,
                                null);
                        adapter.notifyDataSetChanged();
                        goBottom(recyclerView);
                        autoMsgFlag = true;
                    }, 2000);
                }
            }, 1000);
        }
    }

    /**
     * The sender is set to the message text itself. An isFirst entry goes to index 0, the newest
     * end; otherwise it is appended at the oldest end, as history loading does.
     */
    private void addAutoMsg(String msg,
                            boolean isFirst,
                            String timeOfCreation,
                            String createdAt) {
        FullMessagePojo autoMsg = new FullMessagePojo();
        autoMsg.setSender(msg);
        autoMsg.setText(msg);
        // With no time given, the entry takes the current time; otherwise the time field is the
        // given string and the numeric time is parsed from createdAt.
        if(timeOfCreation == null) {
            autoMsg.setTime(countTime());
            autoMsg.setTimeL(System.currentTimeMillis());
        } else {
            autoMsg.setTime(timeOfCreation);
            try {
                autoMsg.setTimeL(Const.BACKEND_DATE_FORMAT.parse(createdAt).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if(isFirst) {
            messagesList.add(0, autoMsg);
        } else messagesList.add(autoMsg);
    }

    /**
     * Shows the unsent text at the newest end, marked with the sender value "not_paid", after a
     * purchase is cancelled.
     */
    private void addNotPaidMsg(){
        FullMessagePojo autoMsg = new FullMessagePojo();
        autoMsg.setText(userMsg);
        autoMsg.setTime(countTime());
        autoMsg.setTimeL(System.currentTimeMillis());
        autoMsg.setSender("not_paid");
        messagesList.add(0, autoMsg);
        adapter.notifyDataSetChanged();
        goBottom(recyclerView);
    }

    /**
     * No thread mode is given, so EventBus delivers this on the posting thread; the chat box text
     * is replaced, not appended.
     */
    @Subscribe
    public void onEvent(QuestionEvent event){
        editTextChat.setText(event.getQuestions());
        Log.d(TAG, "editText = " + editTextChat.getText().toString());
    }

    private void checkFreeMsg(){
        Log.d(TAG, "checkFreeMsg: freeMsg " + freeMsg);
        // Whitespace-only input trims to empty and is ignored.
        userMsg = (editTextChat.getText().toString()).trim();
        if(!userMsg.isEmpty()){
            // The count is refreshed before deciding, so a stale local value cannot allow a free
            // send. When it is zero, the psychic profile is reloaded before billing so that the
            // rate is current.
            ErrorUtils.checkInternetConnection(() -> getFreeMSg(() -> {
                if (freeMsg > 0) { // send msg
                    ErrorUtils.checkInternetConnection(() -> sendMessage(userMsg), getContext());
                } else { // start billing process
                    ErrorUtils.checkInternetConnection(() -> getPsychicProfile(this::startBillingDialog), getContext());
                }
            }), getContext());
        }
    }

    private void sendMessage(String msg) {
        messenger.sendMessage(msg, null, null);
        editTextChat.setText("");
        goBottom(recyclerView);
        Log.d(TAG, "sendMessage: ");
        // The local decrement guards against going below zero and holds only until the next
        // getFreeMSg refresh.
        if (freeMsg > 0) {
            freeMsg--;
        }
        Utils.hideKeyboard(getContext(), getView());

        FirebaseUtils.logSimpleEvent(getContext(), Events.MSG_SENT_USER);
    }

    /**
     * Throws if called before getPsychicProfile has filled fullPsychic.
     */
    private String getMsgPrice(){
        return fullPsychic.getProfile().getPerMessageRateAndroid();
    }

    /**
     * Rate "3" sets itemId 3 and buys the question10 product; rate "4" sets 4 and buys question15.
     * Any other rate starts no purchase and leaves itemId as it was, so only the keyboard is
     * hidden.
     */
    private void startBillingDialog() {
        Log.d(TAG, "startBillingDialog: " + getMsgPrice());
        if ("3".equals(getMsgPrice())) {
            itemId = 3;
            Log.d(TAG, "price = 1");
            ErrorUtils.checkInternetConnection(() -> billingManager.buyProduct("com.ixvirix.android.question10"), getContext());
        } else if ("4".equals(getMsgPrice())) {
            itemId = 4;
            Log.d(TAG, "price = 2");
            ErrorUtils.checkInternetConnection(() -> billingManager.buyProduct("com.ixvirix.android.question15"), getContext());
        }
        android.content.Context context = getContext();
        android.view.View view = this.getView();
        Utils.hideKeyboard(context, view);
    }

    /**
     * The action runs only after fullPsychic is stored, so startBillingDialog can read the rate.
     */
    private void getPsychicProfile(Action action) {
        disposable.add(Api.getInstance().user()
                .getPsychicProfileByUUID(
                        App.getInstance().getSession().getAccessToken(),
                        psychicUUID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Log.d(TAG, "getPsychicProfile: ");
                    fullPsychic = response;
                    if (action != null) action.run();
                }, this::onError));
    }

    @Override
    public void onPurchasesUpdated(int responseCode, JSONObject obj){
        Log.d(TAG, "receipt = " + obj);
        Log.d(TAG, "responseCode = " + responseCode);
        // A detached fragment skips all handling, including the send for a completed purchase.
        if(this.isDetached()){
            Log.d(TAG, "detached !!!");
            return;
        }

        // Code 0 is handled as success, 1 as cancellation, 3 through 8 as purchase errors, and 2
        // and -1 as sign-in prompts; any other code does nothing.
        switch(responseCode){
            case 0:
                Log.d(TAG, "StatusMessenger = " + messenger.isDisconnected());
                Log.d(TAG, "status billing = " + billingManager.mIsServiceConnected);

                // The stored text is sent with itemId as a string and the purchase receipt object,
                // so the server can tie the message to the payment.
                if (itemId == 3) {
                    messenger.sendMessage(userMsg, "3", obj);
                } else if (itemId == 4) {
                    messenger.sendMessage(userMsg, "4", obj);
                }
                editTextChat.setText("");

                FirebaseUtils.logSimpleEvent(getContext(), "in_app_purchase_INTERNAL_TEST");
                FirebaseUtils.logSimpleEvent(getContext(), "msg_sent_user");
                break;

            case 1:
                Log.d(TAG, "isAdded = " + isAdded());
                Utils.showAlertDialog(getString(R.string.purshase_canceled), getString(R.string.purchase_was_canceled), getContext()).show();
                // Adds the unsent text as a not-paid entry after the cancellation dialog.
                addNotPaidMsg();

                FirebaseUtils.logSimpleEvent(getContext(), "question_purchase_cancelled");
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                Utils.showAlertDialog(
                        getString(R.string.purchase_status),
                        getString(R.string.there_was_a_purchase_error),
                        getContext()).show();

                FirebaseUtils.logSimpleEvent(getContext(), "question_purchase_error");
                break;
            case 2:
                Utils.showNotAuthorizedInGoogleDialog(
                        getString(R.string.sign_in),
                        getString(R.string.please_sign_into_your_google_account_to_ask_psychic_a_question),
                        getContext());
                break;
            case -1:
                Utils.showNotAuthorizedInGoogleDialog(
                        getContext().getString(R.string.sign_in),
                        getContext().getString(R.string.please_sign_into_your_google_account_to_ask_psychic_a_question),
                        getContext());

                // After the sign-in prompt, this code also releases the billing connection; the
                // next onStart makes a new one.
                billingManager.release();
                break;
        }
    }

    @Override
    public void onBillingClientSetupFinished() {

    }




}
