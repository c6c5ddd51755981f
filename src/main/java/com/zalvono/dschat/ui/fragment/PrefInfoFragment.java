package com.zalvono.dschat.ui.fragment;

import android.os.Bundle;
import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.dschat.R;
import com.zalvono.dschat.data.AccountManager;
import com.zalvono.dschat.data.ApiManager;
import com.zalvono.dschat.data.local.PreferencesHelper;
import com.zalvono.dschat.ui.presenter.PrefInfoPresenter;
import com.zalvono.dschat.util.DownloadCache;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;

import javax.inject.Inject;

/**
 * Settings screen base with the account part: who is signed in where, and sign-out. Subclasses
 * add their preferences in {@link #initView()}, which runs at the end of onCreate, and call
 * {@link #initInfoPref()} once their preference resource is added.
 */
public abstract class PrefInfoFragment extends BasePreferenceFragment implements IfTitleFragment {

  public static final String KEY_ACCOUNT_INFO = "account_info";
  public static final String KEY_SIGN_OUT = "sign_out";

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
    Preference accountPref = findPreference(KEY_ACCOUNT_INFO);
    if (accountPref != null) {
      accountPref.setTitle(mPresenter.getAccountName());
      accountPref.setSummary(mPresenter.getAddress());
    }

    Preference signOutPref = findPreference(KEY_SIGN_OUT);
    if (signOutPref != null) {
      signOutPref.setOnPreferenceClickListener(preference -> {
        if (getActivity() == null || getActivity().isFinishing()) {
          return true;
        }
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.sign_out)
            .setMessage(R.string.sign_out_confirm)
            .setPositiveButton(R.string.sign_out, (dialog, which) -> mPresenter.logout(getActivity()))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
        return true;
      });
    }
  }
}
