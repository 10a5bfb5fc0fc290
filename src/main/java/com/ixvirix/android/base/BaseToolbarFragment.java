package com.ixvirix.android.base;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ixvirix.android.R;

/**
 * Base of the screens that carry their own toolbar, whose back arrow closes the screen.
 */
public abstract class BaseToolbarFragment extends Fragment {

    protected final String TAG = getClass().getSimpleName();

    protected void setupToolbar(View root) {
        setupToolbar(root, null);
    }

    protected void setupToolbar(View root, String title) {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        if (title != null) {
            toolbar.setTitle(title);
        }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
    }
}
