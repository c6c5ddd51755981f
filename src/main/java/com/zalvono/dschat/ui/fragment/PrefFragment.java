/*
 * Runs the main settings screen on top of PrefInfoFragment. initView loads the XML and wires
 * change listeners that write each setting through mPreferencesHelper. It also wires click entries
 * for the cache screen, the system notification settings, the encryption flows and the privacy
 * link, and removes entries the device or server cannot use. The encryption category is decided
 * asynchronously: invalidate queries the current user on an io thread, then on the main thread
 * either shows one or two encryption actions or removes the whole category. invalidate runs at the
 * end of initView, after EncryptActivity returns RESULT_OK, and on key update events received
 * between onStart and onStop.
 */
package com.zalvono.dschat.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.zalvono.dschat.App;
import com.zalvono.dschat.R;
import com.zalvono.dschat.data.event.PasscodeEvent;
import com.zalvono.dschat.data.key.SyKeyPair;
import com.zalvono.dschat.data.local.PreferencesHelper;
import com.zalvono.dschat.ui.activity.EncryptActivity;
import com.zalvono.dschat.ui.activity.PreferenceCacheActivity;
import com.zalvono.dschat.util.AppLogUtil;
import com.zalvono.dschat.util.DeviceUtil;
import com.zalvono.dschat.util.LoggerUtil;
import com.zalvono.dschat.util.PackageUtil;
import com.zalvono.dschat.util.UDCHelper;
import com.zalvono.dschat.util.permission.DexterUtil;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * mPreferencesHelper, mApiManager, mAccountManager and mDownloadCache come from PrefInfoFragment
 * and are set by PrefFragment_MembersInjector.
 */
public class PrefFragment extends PrefInfoFragment {

  private PreferenceScreen mCacheManagement;
  private PreferenceScreen mNotificationPref;
  private PreferenceCategory mEncryptPref;
  private PreferenceScreen mSetupPref;
  private PreferenceScreen mDecryptPref;
  private PreferenceScreen mChangePref;
  private PreferenceScreen mRenewPref;
  private PreferenceScreen mAnalytics;
  /**
   * Holds the most recent user query from invalidate, and is unsubscribed in onDestroy.
   */
  private Subscription mSubscription;

  public PrefFragment() {
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered only while started, so key update events reach a visible screen. Unregistering in
    // onStop keeps the next onStart from registering the same subscriber twice.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Refreshes the cache summary on every resume, which covers returning from
    // PreferenceCacheActivity.
    getCacheUsedSize();
    // The summary defaults to on and becomes off only when UDCHelper.isEnabled is false. It is
    // applied only on mobile devices and only when the analytics entry was found.
    int analyticsState = R.string.str_on;

    if (!UDCHelper.isEnabled()) {
      analyticsState = R.string.str_off;
    }
    if (mAnalytics != null && DeviceUtil.isMobile(getActivity())) {
      mAnalytics.setSummary(analyticsState);
    }
  }

  @Override
  protected void initView() {
    // The XML must be loaded first, because initInfoPref, setupDarkMode and the lookups below all
    // search it.
    addPreferencesFromResource(R.xml.pref_setting);

    initInfoPref();

    setupDarkMode();

    // Send by "Enter" key
    Preference sendByEnterPref = findPreference("send_by_enter");
    // Returning true lets the preference also store the value. The cast relies on this entry
    // producing a Boolean.
    sendByEnterPref.setOnPreferenceChangeListener((preference, newValue) -> {
      mPreferencesHelper.setSendByEnter((Boolean) newValue);
      return true;
    });

    // Image upload quality
    Preference imageUploadQualityPref = findPreference("image_upload_quality");
    // List entries deliver their selected value as a String, which is passed to the helper
    // unchanged.
    imageUploadQualityPref.setOnPreferenceChangeListener((preference, newValue) -> {
      mPreferencesHelper.setImageUploadQuality((String) newValue);
      return true;
    });

    // Preview new message
    Preference previewNewMessagePref = findPreference("preview_new_message");
    previewNewMessagePref.setOnPreferenceChangeListener((preference, newValue) -> {
      mPreferencesHelper.setPostPreviewMode((String) newValue);
      return true;
    });

    setupSortMethod();

    mCacheManagement = (PreferenceScreen)findPreference("cache_management");
    // First summary fill happens here, right after the entry is found; getCacheUsedSize skips the
    // update while either field is null.
    getCacheUsedSize();
    mCacheManagement.setOnPreferenceClickListener(preference -> {
      startActivity(new Intent(getActivity(), PreferenceCacheActivity.class));
      return true;
    });

    mNotificationPref = (PreferenceScreen) findPreference("notification_setting");
    mNotificationPref.setOnPreferenceClickListener(preference -> {
      Activity activity = getActivity();
      // If the fragment is detached, the click is consumed and nothing is opened.
      if (activity == null) {
        return true;
      }

      final Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
      // The settings intent is started only from the callback given to
      // DexterUtil.checkNotificationPermissionOnDemand, so whether it opens depends on that
      // helper.
      DexterUtil.checkNotificationPermissionOnDemand(() -> {
        startActivity(intent);
        return Unit.INSTANCE;
      }, activity, false);

      return true;
    });

    mEncryptPref = (PreferenceCategory) findPreference("encrypt");
    mSetupPref = (PreferenceScreen) findPreference("setup_passphrase");
    mDecryptPref = (PreferenceScreen) findPreference("decrypt");
    mChangePref = (PreferenceScreen) findPreference("change_passphrase");
    mRenewPref = (PreferenceScreen) findPreference("renew_key");

    // Each request code equals the option extra; onActivityResult ignores the code and only checks
    // for RESULT_OK.
    mSetupPref.setOnPreferenceClickListener(preference -> {
      Intent intent = new Intent(getActivity(), EncryptActivity.class);
      intent.putExtra(EncryptActivity.EXTRA_ENCRYPT_OPTION, EncryptActivity.OPTION_SETUP);
      startActivityForResult(intent, EncryptActivity.OPTION_SETUP);
      return true;
    });

    mDecryptPref.setOnPreferenceClickListener(preference -> {
      Intent intent = new Intent(getActivity(), EncryptActivity.class);
      intent.putExtra(EncryptActivity.EXTRA_ENCRYPT_OPTION, EncryptActivity.OPTION_DECRYPT);
      startActivityForResult(intent, EncryptActivity.OPTION_DECRYPT);
      return true;
    });

    mChangePref.setOnPreferenceClickListener(preference -> {
      Intent intent = new Intent(getActivity(), EncryptActivity.class);
      intent.putExtra(EncryptActivity.EXTRA_ENCRYPT_OPTION, EncryptActivity.OPTION_CHANGE);
      startActivityForResult(intent, EncryptActivity.OPTION_CHANGE);
      return true;
    });

    mRenewPref.setOnPreferenceClickListener(preference -> {
      Intent intent = new Intent(getActivity(), EncryptActivity.class);
      intent.putExtra(EncryptActivity.EXTRA_ENCRYPT_OPTION, EncryptActivity.OPTION_RENEW);
      startActivityForResult(intent, EncryptActivity.OPTION_RENEW);
      return true;
    });

    mAnalytics = (PreferenceScreen)findPreference("analytics");

    PreferenceScreen privacyStatementPref = (PreferenceScreen) findPreference("privacy_statement");
    // A missing browser raises ActivityNotFoundException, which is logged instead of crashing.
    // Returning false leaves the click unconsumed.
    privacyStatementPref.setOnPreferenceClickListener(preference -> {
      final String url = getContext().getString(R.string.privacy_policy_link);
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        LoggerUtil.e("startActivity fail ", e);
      }
      return false;
    });

    PreferenceScreen eulaPref = (PreferenceScreen) findPreference("eula");
    PreferenceCategory aboutPref = (PreferenceCategory) findPreference("about");
    // The EULA entry is removed from the about category, so only the privacy link stays there.
    aboutPref.removePreference(eulaPref);

    PreferenceScreen versionPref = (PreferenceScreen) findPreference("version");
    // The version summary is read from the package on each initView.
    versionPref.setSummary(PackageUtil.getPackageVersion(getActivity()));

    // Bound here and released by unBindEasterEgg in onDestroy.
    AppLogUtil.bindEasterEgg(this);

    // First encryption pass; until the user query returns, the category shows the entries from the
    // XML.
    invalidate();
  }

  /**
   * Opens the EULA link the same way as the privacy link: failures are logged, and false is
   * returned so the click is not consumed.
   */
  private boolean openEulaLink(Preference pref) {
    final String url = getContext().getString(R.string.eula_link);
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      LoggerUtil.e("startActivity fail ", e);
    }
    return false;
  }

  /**
   * Either field being null skips the update instead of throwing.
   */
  private void getCacheUsedSize() {
    if (mCacheManagement != null && mDownloadCache != null) {
      mCacheManagement.setSummary(mDownloadCache.getStringOfCacheUsedSize());
    }
  }

  private void setupSortMethod() {
    // The preference key is the entry name of R.string.title_sort_by, so for a resource named
    // title_sort_by this looks up "title_sort_by". The XML key must match that name.
    Preference sortByPref = findPreference(getContext().getResources().getResourceEntryName(R.string.title_sort_by));

    // When the server cannot sort channels by method, name sorting is stored and the entry is
    // hidden, so no other saved method stays in effect.
    if (!mAccountManager.isSupportSortChannelByMethod()) {
      mPreferencesHelper.setSortMethod(PreferencesHelper.SORT_METHOD_NAME);
      PreferenceGroup parent = sortByPref.getParent();
      if (parent != null) {
        parent.removePreference(sortByPref);
      }
    } else {
      sortByPref.setOnPreferenceChangeListener((preference, newValue) -> {
        mPreferencesHelper.setSortMethod((String) newValue);
        return true;
      });
    }
  }

  private void setupDarkMode() {
    Preference darkModePref = findPreference("dark_mode");
    // instanceof also rejects null, so a missing entry makes this method return without doing
    // anything.
    if (!(darkModePref instanceof ListPreference)) {
      return;
    }

    // Below Android 10 (API 29) the entry is removed, because the handler below is only wired on
    // newer systems.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      PreferenceGroup parent = darkModePref.getParent();
      if (parent != null) {
        parent.removePreference(darkModePref);
      }
    } else {
      darkModePref.setOnPreferenceChangeListener((preference, newValue) -> {
        // The list value must be a numeric string, or parseInt throws NumberFormatException. The
        // mode is saved, applied app-wide, and the activity is recreated to show it.
        int darkMode = Integer.parseInt((String) newValue);
        mPreferencesHelper.setDarkMode(darkMode);
        App.setDarkMode(darkMode);
        getActivity().recreate();
        return true;
      });
    }
  }

  private void invalidate() {
    // defer reads the user id and builds the query only when subscribed, on the io thread. The
    // result is handled on the main thread because it changes preferences. A failed query leaves
    // the screen as it is.
    mSubscription = Observable.defer(() -> mAccountManager.queryUser(mPreferencesHelper.getMyUserId()))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeOn(Schedulers.io())
      .subscribe(user -> {
        // Encryption actions appear only when the user has the channel_encryption privilege and
        // the helper allows encryption. Otherwise the whole category is removed from the root
        // screen.
        if (user.hasPrivilege("channel_encryption")
          && mPreferencesHelper.allowEncryption()) {
          mEncryptPref.removePreference(mSetupPref);
          mEncryptPref.removePreference(mDecryptPref);
          mEncryptPref.removePreference(mChangePref);
          mEncryptPref.removePreference(mRenewPref);
          SyKeyPair keyPair = mPreferencesHelper.getKeyPair();
          // Same order as the key check on the encryption screen: no public key shows setup, a
          // public key without a private key shows decrypt, and both keys show change, plus renew
          // when the API supports it.
          if (SyKeyPair.noPublicKey(keyPair)) {
            // no public key, encrypt is not set up
            mEncryptPref.addPreference(mSetupPref);
          } else if (SyKeyPair.noPrivateKey(keyPair)) {
            // no private key, we must have public key, decrypt to get private key
            mEncryptPref.addPreference(mDecryptPref);
          } else {
            // both keys exist
            mEncryptPref.addPreference(mChangePref);
            if (mApiManager.support("SYNO.Chat.User", 2)) {
              mEncryptPref.addPreference(mRenewPref);
            }
          }
        } else {
          //If don't have the qualification of Function then remove Crypto Preference
          getPreferenceScreen().removePreference(mEncryptPref);
        }
      }, throwable -> LoggerUtil.e("query user fail ", throwable));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Any other result code leaves the encryption category unchanged.
    if (resultCode == Activity.RESULT_OK) {
      invalidate();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // mSubscription is null when invalidate has not run.
    if (mSubscription != null) {
      mSubscription.unsubscribe();
    }
    AppLogUtil.unBindEasterEgg();
  }

  /**
   * Delivered on the main thread. Actions other than ACTION_KEY_UPDATE are ignored, and a null
   * action throws in the switch.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPreferenceEvent(PasscodeEvent event) {
    switch (event.action()) {
      case PasscodeEvent.ACTION_KEY_UPDATE:
        invalidate();
        break;
    }
  }

  /**
   * Title string resource for the settings screen.
   */
  @Override public int getTitleResId() {
    return R.string.settings;
  }
}
