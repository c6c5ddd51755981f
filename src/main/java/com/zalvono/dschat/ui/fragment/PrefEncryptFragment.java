/*
 * Shows a screen of encryption actions and keeps only the entries that fit the stored key pair.
 * onCreate loads the XML, looks up the parent screen and its four action entries, and wires each
 * entry to start EncryptActivity with its own option. It then calls invalidate, which is also
 * called again when EncryptActivity returns RESULT_OK and when a key update event arrives while
 * the fragment is started. Each invalidate run removes all four entries and adds back one or two,
 * based on which keys exist and on what the server API supports.
 */
package com.zalvono.dschat.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.google.gson.Gson;
import com.zalvono.dschat.R;
import com.zalvono.dschat.data.ApiManager;
import com.zalvono.dschat.data.event.PasscodeEvent;
import com.zalvono.dschat.data.key.SyKeyPair;
import com.zalvono.dschat.data.local.PreferencesHelper;
import com.zalvono.dschat.ui.activity.EncryptActivity;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * getTitleResId supplies the title string resource that IfTitleFragment asks for.
 */
public class PrefEncryptFragment extends BasePreferenceFragment implements IfTitleFragment {
  private static final String TAG = PrefEncryptFragment.class.getSimpleName();

  private PreferenceScreen mEncryptPref;
  private PreferenceScreen mSetupPref;
  private PreferenceScreen mDecryptPref;
  private PreferenceScreen mChangePref;
  private PreferenceScreen mRenewPref;
  /**
   * Built in onCreate rather than injected; invalidate reads the key pair through it on every run.
   */
  private PreferencesHelper mPreferencesHelper;
  /**
   * Set by PrefEncryptFragment_MembersInjector. It must be set before onCreate reaches invalidate,
   * because the both-keys branch calls support on it.
   */
  @Inject ApiManager mApiManager;

  public PrefEncryptFragment() {
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The XML must be loaded before the findPreference calls below. Each key must exist in
    // pref_encrypt as a PreferenceScreen, or the cast fails or a later call gets null.
    addPreferencesFromResource(R.xml.pref_encrypt);

    // A new helper with a fresh Gson is made on each onCreate. getActivity is non-null here
    // because the fragment is already attached.
    mPreferencesHelper = new PreferencesHelper(getActivity(), new Gson());
    mEncryptPref = (PreferenceScreen) findPreference("encrypt");
    mSetupPref = (PreferenceScreen) findPreference("setup_passphrase");
    mDecryptPref = (PreferenceScreen) findPreference("decrypt");
    mChangePref = (PreferenceScreen) findPreference("change_passphrase");
    mRenewPref = (PreferenceScreen) findPreference("renew_key");

    // Each request code equals the encrypt option extra. onActivityResult ignores the code and only
    // checks for RESULT_OK.
    mSetupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(getActivity(), EncryptActivity.class);
        intent.putExtra(EncryptActivity.EXTRA_ENCRYPT_OPTION, EncryptActivity.OPTION_SETUP);
        // Returning true marks the click as handled, so the entry's default click handling does
        // not also run.
        startActivityForResult(intent, EncryptActivity.OPTION_SETUP);
        return true;
      }
    });

    mDecryptPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(getActivity(), EncryptActivity.class);
        intent.putExtra(EncryptActivity.EXTRA_ENCRYPT_OPTION, EncryptActivity.OPTION_DECRYPT);
        startActivityForResult(intent, EncryptActivity.OPTION_DECRYPT);
        return true;
      }
    });

    mChangePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(getActivity(), EncryptActivity.class);
        intent.putExtra(EncryptActivity.EXTRA_ENCRYPT_OPTION, EncryptActivity.OPTION_CHANGE);
        startActivityForResult(intent, EncryptActivity.OPTION_CHANGE);
        return true;
      }
    });

    mRenewPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(getActivity(), EncryptActivity.class);
        intent.putExtra(EncryptActivity.EXTRA_ENCRYPT_OPTION, EncryptActivity.OPTION_RENEW);
        startActivityForResult(intent, EncryptActivity.OPTION_RENEW);
        return true;
      }
    });

    // The XML first adds all four entries; this first pass strips them and keeps only the ones
    // that apply.
    invalidate();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Register in onStart and unregister in onStop, so key update events only reach a started
    // fragment. EventBus throws if the same subscriber is registered twice.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Cancelled or failed flows leave the entries as they are.
    if (resultCode == Activity.RESULT_OK) {
      invalidate();
    }
  }

  /**
   * Every run removes all four entries before adding any back. Repeated calls therefore never
   * duplicate an entry, and removing an entry that is not present only returns false. For example,
   * a pair with a public key but no private key ends with only decrypt shown.
   */
  private void invalidate() {
    mEncryptPref.removePreference(mSetupPref);
    mEncryptPref.removePreference(mDecryptPref);
    mEncryptPref.removePreference(mChangePref);
    mEncryptPref.removePreference(mRenewPref);
    SyKeyPair keyPair = mPreferencesHelper.getKeyPair();
    // The public key is checked first, so a pair with neither key, or a null pair if noPublicKey
    // accepts one, shows setup rather than decrypt.
    if (SyKeyPair.noPublicKey(keyPair)) {
      // no public key, encrypt is not set up
      mEncryptPref.addPreference(mSetupPref);
    } else if (SyKeyPair.noPrivateKey(keyPair)) {
      // no private key, we must have public key, decrypt to get private key
      mEncryptPref.addPreference(mDecryptPref);
    } else {
      // both keys exist
      mEncryptPref.addPreference(mChangePref);
      // With both keys present and support returning false, only the change entry is shown.
      if (mApiManager.support("SYNO.Chat.User", 2)) {
        mEncryptPref.addPreference(mRenewPref);
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPreferenceEvent(PasscodeEvent event) {
    // A switch on a String throws if the action is null. Other actions are ignored.
    switch (event.action()) {
      case PasscodeEvent.ACTION_KEY_UPDATE:
        invalidate();
        break;
    }
  }

  @Override public int getTitleResId() {
    return R.string.encrypt_option;
  }
}
