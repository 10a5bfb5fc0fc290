/*
 * Loads one tab's list of psychics and pages through it. The tab position picks the sort order:
 * position 0 sorts by rating and every other position by newest. getPsychics loads the first page
 * and builds a new adapter. updatePsychic, called by that adapter, appends later pages to the same
 * list the adapter holds. Both the first load and a failed first load tell the parent listener to
 * stop its refresh spinner, so setListener must be called before a response arrives.
 */
package com.ixvirix.android.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.response.user.FullUser;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PsychicsFragment extends BaseToolbarFragment implements PsychicsAdapter.Listener {

    private RecyclerView recyclerView;
    private List<FullUser> list = new ArrayList<>();
    private PsychicsAdapter adapter;
    /**
     * Tab index taken from the arguments. It chooses the sort order for every request.
     */
    private int position;
    private String order;
    private Listener listener;
    private final CompositeDisposable disposable = new CompositeDisposable();

    public static PsychicsFragment newInstance(int position) {
        PsychicsFragment fragment = new PsychicsFragment();
        Bundle args = new Bundle();
        args.putInt(Const.POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt(Const.POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_psychic_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        ErrorUtils.checkInternetConnection(this::getPsychics, getContext());
        return view;
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    public void getPsychics() {
        if (position == 0) {
            order = getString(R.string.rating);
        } else {
            order = getString(R.string.newest);
        }
        disposable.add(Api.getInstance().user()
                .getListPsychics(App.getInstance().getSession().getAccessToken(), Const.START_OFFSET, Const.LIMIT, order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The first page replaces the list and the adapter. A new adapter restarts its
                    // paging offset at 0 with the server's current total.
                    list = response.getListFullUser();
                    adapter = new PsychicsAdapter(list, this, response.getPagination().getTotal());
                    recyclerView.setAdapter(adapter);
                    listener.stopRefresh();
                }, e -> {
                    Log.d(TAG, "getPsychics: " + e.getMessage());
                    listener.stopRefresh();
                    // The helper gets this method as its retry, so a refreshed token repeats the
                    // first-page load.
                    Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, this::getPsychics);
                }));
    }

    @Override
    public void clickPsychic(FullUser user) {
        Gson gson = new Gson();
        String json = gson.toJson(user, FullUser.class);
        // The description is added over the psychics container and put on the back stack, so Back
        // returns to the list.
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.psychics_container, PsychicsDescriptionFragment.newInstance(json)).addToBackStack(null).commit();
    }

    @Override
    public void updatePsychic(int offset) {
        ErrorUtils.checkInternetConnection(() -> {
            if (position == 0) {
                order = getString(R.string.rating);
            } else {
                order = getString(R.string.newest);
            }
            disposable.add(Api.getInstance()
                    .user()
                    .getListPsychics(App.getInstance().getSession().getAccessToken(), offset, Const.LIMIT, order)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                                // The new page is appended to the list the adapter already holds,
                                // so notifyDataSetChanged is enough to show it.
                                list.addAll(response.getListFullUser());
                                adapter.notifyDataSetChanged();
                            }, e -> {
                                Log.d(TAG, "error = " + e.getMessage());
                                // The retry repeats the request with the same offset.
                                Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, () -> updatePsychic(offset));
                            }
                    ));
        }, getContext());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void stopRefresh();
    }
}
