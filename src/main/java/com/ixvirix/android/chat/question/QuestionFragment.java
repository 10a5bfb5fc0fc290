/*
 * Lists the questions of one category and hands the tapped question's text to other code through
 * EventBus. newInstance stores the category id and name in the arguments, and onCreate reads them
 * back into fields. onCreateView then uses the name as the toolbar title, hides the categories
 * heading and starts fillQuestions behind a connection check. fillQuestions loads the questions
 * off the main thread and shows them with an IdeasAdapter that hides row arrows. Requests share a
 * CompositeDisposable that is disposed in onDestroy.
 */
package com.ixvirix.android.chat.question;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.bus.QuestionEvent;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.response.question.DataItem;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public class QuestionFragment extends BaseToolbarFragment implements IdeasAdapter.Listener {

    private String category;
    private int categoryId;
    private final CompositeDisposable disposable = new CompositeDisposable();
    private RecyclerView rec;

    /**
     * Values in the arguments Bundle survive the fragment being re-created by the system, which
     * plain fields would not.
     */
    public static QuestionFragment newInstance(int categoryId, String category) {

        Bundle args = new Bundle();
        args.putInt(Const.CATEGORY_NUMBER, categoryId);
        args.putString(Const.CATEGORY_NAME, category);

        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without arguments, categoryId stays 0 and category stays null, and these become the
        // request id and the toolbar title.
        if (getArguments() != null) {
            categoryId = getArguments().getInt(Const.CATEGORY_NUMBER);
            category = getArguments().getString(Const.CATEGORY_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // This reuses the categories layout, so the heading meant for that screen is hidden below,
        // and the toolbar shows the category name.
        View rootView = inflater.inflate(R.layout.categories_fragment, container, false);
        setupToolbar(rootView, category);
        rec = rootView.findViewById(R.id.recycler_view);
        rootView.findViewById(R.id.title_categories).setVisibility(View.GONE);
        ErrorUtils.checkInternetConnection(this::fillQuestions, getContext());
        return rootView;
    }

    @Override
    public void onDestroy() {

        disposable.dispose();
        disposable.clear();
        super.onDestroy();
    }

    private void fillQuestions() {

        // Sends the category id with fixed arguments 0 and 20 as a single request, with no paging.
        // On failure the message is logged and the token-refresh helper gets this method as its
        // retry.
        disposable.add(Api.getInstance().question().getListQuestions(categoryId, 0, 20)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    // The third argument is true, so rows here show no arrow, unlike the category
                    // list.
                    IdeasAdapter rvAdapter = new IdeasAdapter(data.getData(), QuestionFragment.this, true);
                    rec.setLayoutManager(new LinearLayoutManager(getContext()));
                    rec.setAdapter(rvAdapter);
                }, e -> {
                    Log.d(TAG, "error = " + e.getMessage());
                    Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, this::fillQuestions);
                }));
    }

    @Override
    public void onItemClick(DataItem dataItem) {

        // popBackStack is asynchronous, so these two calls queue two pops, the first undoing the
        // transaction that CategoriesFragment added for this screen. The event below is posted
        // before the queued pops run.
        getFragmentManager().popBackStack();
        getFragmentManager().popBackStack();
        EventBus.getDefault().post(new QuestionEvent(dataItem.getName()));
    }
}
