package com.zalvono.dschat.ui.fragment;

import android.os.Bundle;
import android.preference.Preference;

import com.zalvono.dschat.R;
import com.zalvono.dschat.data.AccountManager;
import com.zalvono.dschat.data.ApiManager;
import com.zalvono.dschat.data.local.PreferencesHelper;
import com.zalvono.dschat.ui.presenter.PrefInfoPresenter;
import com.zalvono.dschat.util.AlertDialogHelper;
import com.zalvono.dschat.util.DownloadCache;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;

import java.util.HashMap;

import javax.inject.Inject;

/**
 * Settings screen base with the account part: who is signed in where, and sign-out. Subclasses
 * add their preferences in {@link #initView()}, which runs at the end of onCreate, and call
 * {@link #initInfoPref()} once their preference resource is added.
 */
public abstract class PrefInfoFragment extends BasePreferenceFragment
    implements IfTitleFragment, AlertDialogHelper.ClickCallbacks {

  @Inject PrefInfoPresenter mPresenter;
  @Inject PreferencesHelper mPreferencesHelper;
  @Inject ApiManager mApiManager;
  @Inject AccountManager mAccountManager;
  @Inject DownloadCache mDownloadCache;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initView();
  }

  /** Adds the preference resource and sets the preferences up. */
  protected abstract void initView();

  /**
   * Shows the account name and the address it signed in to on "account_info", and asks for
   * confirmation before "sign_out" signs out.
   */
  protected void initInfoPref() {
    Preference accountPref = findPreference("account_info");
    accountPref.setTitle(mPresenter.getAccountName());
    accountPref.setSummary(mPresenter.getAddress());

    findPreference("sign_out").setOnPreferenceClickListener(preference -> {
      new AlertDialogHelper.Builder(getActivity(), 0)
          .setTitle(R.string.sign_out)
          .setMessage(R.string.sign_out_confirm)
          .setPositiveButton(R.string.sign_out)
          .setNegativeButton(android.R.string.cancel)
          .setFragmentManger(getChildFragmentManager())
          .build().show();
      return true;
    });
  }

  @Override
  public void onDialogButtonClicked(int requestCode, int type, HashMap<String, Object> data) {
    if (type == AlertDialogHelper.TYPE_POSITIVE) {
      mPresenter.logout(getActivity());
    }
  }
}
