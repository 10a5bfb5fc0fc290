package com.ixvirix.android.psychic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.response.common.get_earnings_pojo.Datum;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ViewMyEarningsFragment extends BaseToolbarFragment implements EarningsAdapter.Listener {

    private final CompositeDisposable disposable = new CompositeDisposable();
    private RecyclerView recyclerView;
    /**
     * This list is shared with the adapter. Each page is appended to it, so rows build up across
     * pages; it is cleared only when a new view loads page 0 again.
     */
    private List<Datum> list = new ArrayList<>();
    private EarningsAdapter adapter;
    private long total;

    public ViewMyEarningsFragment() {
        total = 0;
    }

    public static ViewMyEarningsFragment newInstance() {
        return new ViewMyEarningsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_my_earnings, container, false);
        setupToolbar(rootView);
        recyclerView = rootView.findViewById(R.id.recycler_earnings);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Loading starts at page 0. The adapter asks for later pages through getEarnings. A view
        // made again starts afresh, with a new adapter for its list.
        list.clear();
        adapter = null;
        ErrorUtils.checkInternetConnection(() -> getEarnings(0), getContext());
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposable.dispose();
        disposable.clear();
    }

    @Override
    public void getEarnings(int offset) {
        try {
            disposable.add(Api.getInstance()
                    .common()
                    .getEarnings(App.getInstance().getSession().getAccessToken(), offset, 50)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(earningsPojo -> {
                        // The server's overall total replaces the old one on every page and is
                        // passed to the adapter.
                        total = earningsPojo.getPagination().getTotal();
                        // The adapter is created once per view, on its first response. Later
                        // pages only append to the shared list and refresh the adapter.
                        if (adapter == null) {
                            adapter = new EarningsAdapter(list, this, total);
                            recyclerView.setAdapter(adapter);
                        }
                        list.addAll(earningsPojo.getData());
                        adapter.updateTotal(total);
                        adapter.notifyDataSetChanged();
                    }, throwable -> Utils.checkAndRefreshAccessToken(getActivity(), throwable, disposable, () -> getEarnings(offset))));
        } catch (Throwable t) {
            t.getMessage();
        }
    }
}
