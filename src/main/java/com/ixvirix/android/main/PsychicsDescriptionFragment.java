/*
 * Shows one psychic's details and starts or opens a chat with that psychic. The psychic arrives as
 * FullUser JSON in the arguments and fills the views at once. A fresh profile is then fetched by
 * UUID and fills them again. The ask button first looks for an existing conversation on the first
 * page of the user's chats, then opens that conversation or creates one. Either way the result is
 * a ChatFragment in the top container. The activity's shared toolbar is borrowed and changed
 * across this fragment's lifecycle, and all requests go through one CompositeDisposable that is
 * disposed in onDestroy.
 */
package com.ixvirix.android.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.chat.ChatFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.response.user.FullUser;
import com.ixvirix.android.rest.pojo.response.user.User;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class PsychicsDescriptionFragment extends Fragment {

    private Button btnAskPsychic;
    private Toolbar toolbar;
    private TextView name;
    private TextView shortDescription;
    private TextView aboutPsychic;
    private TextView aboutPsychicTitle;
    private MaterialRatingBar stars;
    private ImageView avatar;
    private FullUser psychic;
    private View progressBar;

    private final CompositeDisposable disposable = new CompositeDisposable();

    public static PsychicsDescriptionFragment newInstance(String json) {
        PsychicsDescriptionFragment fragment = new PsychicsDescriptionFragment();
        Bundle args = new Bundle();
        args.putString(Const.JSON, json);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // The toolbar belongs to the activity, not this layout, so every change made here
            // affects the screen beneath as well.
            toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            }
        }
        if (getArguments() != null) {
            String json = getArguments().getString(Const.JSON);
            Gson gson = new Gson();
            psychic = gson.fromJson(json, FullUser.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_psychic_description, container, false);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
            toolbar.setTitle(R.string.my_psychic);
        }
        initView(v);
        fillFields();
        // The views are filled from the passed JSON first, so the screen has content while the
        // refreshed profile loads.
        ErrorUtils.checkInternetConnection(this::getPsychic, getContext());
        return v;
    }

    @Override
    public void onResume() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
            toolbar.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (toolbar != null)
            toolbar.setNavigationIcon(null);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The toolbar is made visible again on destroy so the screen below is not left with a
        // hidden toolbar.
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
        disposable.dispose();
        super.onDestroy();
    }

    private void initView(View view) {
        avatar = view.findViewById(R.id.psychic_avatar);
        stars = view.findViewById(R.id.stars_description);
        aboutPsychic = view.findViewById(R.id.about_psychic);
        btnAskPsychic = view.findViewById(R.id.ask_psychic_btn);
        shortDescription = view.findViewById(R.id.short_description);
        aboutPsychicTitle = view.findViewById(R.id.about_psychic_title);
        name = view.findViewById(R.id.psychic_name_in_img);
        progressBar = view.findViewById(R.id.progressBar);
    }

    /**
     * Called both on creation and after the profile refresh, so it overwrites every view and
     * resets the ask button each time.
     */
    private void fillFields() {
        Glide.with(avatar.getContext()).load(Const.BACKEND_URL + psychic.getUser().getAvatar()).into(avatar);
        stars.setRating((float) Double.parseDouble(psychic.getProfile().getRating()));
        aboutPsychicTitle.setText(String.format("%s %s", getResources().getString(R.string.about), psychic.getUser().getName()));
        shortDescription.setText(psychic.getProfile().getServices());
        aboutPsychic.setText(psychic.getProfile().getDescription());
        name.setText(psychic.getUser().getName());
        btnAskPsychic.setOnClickListener(v -> {
            Log.d(TAG, "askPsychicBtn");
            ErrorUtils.checkInternetConnection(this::startChat, getContext());
        });

    }

    private void getPsychic() {
        disposable.add(Api.getInstance().user()
                .getPsychicProfileByUUID(App.getInstance().getSession().getAccessToken(), psychic.getUser().getUuid())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    // The refreshed profile replaces the passed one. Later chat calls therefore
                    // use the server's copy.
                    psychic = user;
                    fillFields();
                }, e -> Log.d(TAG, "error = " + e)));
    }

    /**
     * Only the first page of conversations, START_OFFSET with LIMIT, is searched for one with this
     * psychic.
     */
    private void startChat() {
        progressBar.setVisibility(View.VISIBLE);
        String access = App.getInstance().getSession().getAccessToken();
        disposable.add(Api.getInstance()
                .chat()
                .getConversations(access, Const.START_OFFSET, Const.LIMIT)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    String uuid = null;
                    boolean isExist = false;
                    // The scan runs from the end and does not stop at a match, so the lowest-index
                    // match wins. If entries 2 and 5 both include the psychic, the uuid ends up as
                    // entry 2's.
                    for (int i = response.getData().size() - 1; i >= 0; i--) {
                        List<User> participants = response.getData().get(i).getParticipants();
                        if (!participants.isEmpty()) {
                            // Only the first two participants of each conversation are compared
                            // with the psychic's UUID.
                            if (participants.get(0).getUuid().equals(psychic.getUser().getUuid()) ||
                                    participants.get(1).getUuid().equals(psychic.getUser().getUuid())) {
                                uuid = response.getData().get(i).getUuid().toString();
                                isExist = true;
                            }
                        }
                    }
                    if (uuid != null) {
                        // A found conversation opens directly as existing, with no new request.
                        startConversation(true, false, uuid);
                    } else {
                        boolean finalIsExist = isExist;
                        String finalUuid = uuid;
                        // With no match, isExist is still false here, so a new conversation is
                        // started with both flags false once the network check passes.
                        checkStartConversation(() -> startConversation(finalIsExist, finalIsExist, finalUuid));
                    }
                }, e -> {
                    progressBar.setVisibility(View.GONE);
                    // If listing conversations fails, a new conversation is started with
                    // isConversation true instead of giving up.
                    checkStartConversation(() -> startConversation(false, true, null));

                }));
    }

    /**
     * Runs the action only when the network is reachable. Otherwise the action goes to the
     * connection error dialog. Exceptions thrown by the action are printed and swallowed.
     */
    private void checkStartConversation(Action action) {
        if (Utils.checkNetworkConnection(getContext())) {
            try {
                action.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ErrorUtils.showErrorConnectionDialog(getContext(), action);
        }
    }

    private void startConversation(boolean isExist, boolean isConversation, String uuid) {
        progressBar.setVisibility(View.VISIBLE);
        Log.d(TAG, "startConversation: ");
        User user = psychic.getUser();
        String json = new Gson().toJson(user, User.class);
        String access = App.getInstance().getSession().getAccessToken();
        // A null uuid means no conversation exists yet, so the server creates one and its returned
        // UUID is used. Otherwise the known UUID opens directly.
        if (uuid == null) {
            disposable.add(Api.getInstance().chat().startConversation(access, psychic.getUser().getUuid())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> showConversationFragment(json, response.getUuid(), isExist, isConversation), e -> {
                                progressBar.setVisibility(View.GONE);
                                Log.d(TAG, "error " + e.getMessage());
                            }
                    ));
        } else {
            showConversationFragment(json, uuid, isExist, isConversation);
        }
    }

    private void showConversationFragment(String user, String uuid, boolean isExist, boolean isConversation) {
        progressBar.setVisibility(View.GONE);
        // The fragment manager is null once this fragment is detached. In that case a late
        // response shows nothing.
        FragmentManager fmg = getFragmentManager();
        if (fmg != null) {
            fmg.beginTransaction().add(R.id.topContainer, ChatFragment.newInstance(user, uuid, isExist, isConversation)).addToBackStack(null).commit();
        }
    }

    private static final String TAG = PsychicsDescriptionFragment.class.getSimpleName();
}
