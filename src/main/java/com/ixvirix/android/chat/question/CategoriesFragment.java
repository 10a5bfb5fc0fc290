/*
 * Shows a toolbar screen listing question categories from the server and opens a QuestionFragment
 * for the tapped one. onCreateView inflates the layout, sets the toolbar title, then passes
 * fillCategories as a callback to the connection check instead of calling it directly.
 * fillCategories loads the list in the background and, on the main thread, installs an
 * IdeasAdapter with this fragment as its click listener. Every request goes into one
 * CompositeDisposable, which is shared with the token-refresh path and disposed in onDestroy.
 */
package com.ixvirix.android.chat.question;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.response.question.DataItem;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class CategoriesFragment extends BaseToolbarFragment implements IdeasAdapter.Listener {

    private final CompositeDisposable disposable = new CompositeDisposable();

    public static CategoriesFragment newInstance() {

        return new CategoriesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.categories_fragment, container, false);
        setupToolbar(rootView, getString(R.string.question_ideas));
        RecyclerView rec = rootView.findViewById(R.id.recycler_view);
        // The RecyclerView is captured in the lambda, so each later retry fills this same view.
        ErrorUtils.checkInternetConnection(() -> fillCategories(rec), getContext());
        return rootView;
    }

    @Override
    public void onDestroy() {

        disposable.dispose();
        disposable.clear();
        super.onDestroy();
    }

    @Override
    public void onItemClick(DataItem dataItem) {

        int id = dataItem.getId();
        String category = dataItem.getName();

        // Using add rather than replace keeps this screen under the question list. The back-stack
        // entry lets Back return here, and QuestionFragment's item click pops it.
        getFragmentManager().beginTransaction()
                .add(R.id.topContainer, QuestionFragment.newInstance(id, category))
                .addToBackStack(null)
                .commit();
    }

    private void fillCategories(RecyclerView rec) {

        // Fixed arguments 0 and 10 make this one request, and no further pages are loaded. On
        // error, the helper gets the shared disposable and a callback that reruns this method with
        // the same view.
        disposable.add(Api.getInstance().question().getListCategories(0, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rsp -> {
                    IdeasAdapter rvAdapter = new IdeasAdapter(rsp.getData(), CategoriesFragment.this, false);
                    // The layout manager and adapter are set on every success, so a retry after a
                    // token refresh replaces both.
                    rec.setLayoutManager(new LinearLayoutManager(getContext()));
                    rec.setAdapter(rvAdapter);
                }, e -> Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, () -> fillCategories(rec))));
    }
}
