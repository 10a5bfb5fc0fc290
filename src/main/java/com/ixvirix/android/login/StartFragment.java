/*
 * Entry screen of the sign-in flow. In onCreate, a stored session skips this screen: it opens the
 * psychic or main activity, passes the FCM conversation and sender extras from the host intent
 * along, and finishes the host. Otherwise onCreateView shows a description with two underlined,
 * tappable ranges that open web pages. Two buttons put LoginFragment or SignupFragment on the back
 * stack, and a label shows the version.
 */
package com.ixvirix.android.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.main.MainActivity;
import com.ixvirix.android.psychic.PsychicMainActivity;
import com.ixvirix.android.rest.pojo.response.auth.LogInResponse;
import com.ixvirix.android.utils.Const;

public class StartFragment extends Fragment {

    private static final String TAG = "StartFragment";

    /**
     * Opened through ACTION_VIEW by the clickable span over the second range of the description.
     */
    public static final String URL_PRIVACY_POLICY = "http://app-site.example/privacy";
    /**
     * Opened through ACTION_VIEW by the clickable span over the first range of the description.
     */
    public static final String URL_TERMS_OF_USE = "http://app-site.example/terms";


    public static StartFragment newInstance() {
        return new StartFragment();
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null session means a user is already signed in; null falls through to this
        // screen's normal view.
        LogInResponse currentSession = App.getInstance().getSession();

        if (currentSession != null) {
            // The same type rule as in LoginFragment: only Const.PSYCHIC opens
            // PsychicMainActivity.
            Intent intent = new Intent(getContext(),
                    currentSession.getUser().getType().equals(Const.PSYCHIC) ?
                            PsychicMainActivity.class :
                            MainActivity.class);

            intent.putExtra(Const.JSON_USER_LOGIN, new Gson().toJson(currentSession, LogInResponse.class));
            // FREE_MSG is false on this path, unlike a fresh login, where it follows the stored
            // count.
            intent.putExtra(Const.FREE_MSG, false);

            // Forward the conversation and sender extras
            intent.putExtra(Const.FCM_CONVERSATION, getActivity().getIntent().getStringExtra(Const.FCM_CONVERSATION));
            intent.putExtra(Const.FCM_SENDER, getActivity().getIntent().getStringExtra(Const.FCM_SENDER));

            // getStringExtra gives null when the host intent lacks these extras, and that null is
            // passed on as is.
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_start, container, false);

        TextView descriptionTextView = view.findViewById(R.id.text_description);

        // The spans use fixed character offsets into the description text, with exclusive ends: 61
        // to 73 covers 12 characters and 78 to 92 covers 14. Changing the text or a translation
        // moves which characters are underlined and tappable.
        Spannable sp = new SpannableString(descriptionTextView.getText());

        // underline the links
        sp.setSpan(new UnderlineSpan(), 61, 73, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new UnderlineSpan(), 78, 92, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // set listener on span
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(URL_TERMS_OF_USE)));
            }
        }, 61, 73, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(URL_PRIVACY_POLICY)));

            }
        }, 78, 92, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        descriptionTextView.setText(sp);
        // LinkMovementMethod sends taps to the ClickableSpan onClick methods; without it the spans
        // would not respond.
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // listeners
        view.findViewById(R.id.btn_log_in).setOnClickListener(clicked -> getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, LoginFragment.newInstance())
                .addToBackStack(null)
                .commit());

        // The version label below fills "v%s (%s) %s" with fixed values and an empty last part.
        view.findViewById(R.id.btn_create_ac).setOnClickListener(clicked -> getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, SignupFragment.newInstance())
                .addToBackStack(null)
                .commit());

        ((TextView) view.findViewById(R.id.version))
                .setText(String.format("v%s (%s) %s", "2.6", 60, ""));

        return view;
    }
}
