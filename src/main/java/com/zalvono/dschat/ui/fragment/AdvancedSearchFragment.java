/*
 * Holds the advanced search's presenter, preferences, API access and three list adapters, all set
 * by the signed-in user's injection component when the fragment attaches to its context.
 */
package com.zalvono.dschat.ui.fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zalvono.dschat.App;
import com.zalvono.dschat.data.ApiManager;
import com.zalvono.dschat.data.local.PreferencesHelper;
import com.zalvono.dschat.injection.component.UserComponent;
import com.zalvono.dschat.ui.adapter.RecipientAdapter;
import com.zalvono.dschat.ui.presenter.AdvancedSearchPresenter;

import javax.inject.Inject;

/**
 * Post search with filters: in which channels, from which users, mentioning whom. Injected by the
 * signed-in user's component when attached.
 */
public class AdvancedSearchFragment extends Fragment {
    @Inject AdvancedSearchPresenter mPresenter;
    @Inject PreferencesHelper mPreferencesHelper;
    /**
     * One adapter per filter list (channels, users, mentions), each of the same type, so each
     * needs its own field to be filled separately.
     */
    @Inject RecipientAdapter mChannelAdapter;
    @Inject RecipientAdapter mUserAdapter;
    @Inject RecipientAdapter mMentionAdapter;
    @Inject ApiManager mApiManager;

    public AdvancedSearchFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        UserComponent component = App.getInstance(context).getUserComponent();
        // With no signed-in user the component is null and every injected field stays null, so any
        // later use of them meets null.
        if (component != null) {
            component.inject(this);
        }
    }
}
