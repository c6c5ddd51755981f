/*
 * Injects the five fields PrefFragment inherits by calling PrefInfoFragment_MembersInjector's
 * static setters. The order is presenter, preferences helper, API manager, account manager, then
 * download cache. The constructor and create only store the providers; nothing is resolved until
 * injectMembers, which calls get once per field on each injection.
 */
package com.zalvono.dschat.ui.fragment;

import com.zalvono.dschat.data.AccountManager;
import com.zalvono.dschat.data.ApiManager;
import com.zalvono.dschat.data.local.PreferencesHelper;
import com.zalvono.dschat.ui.presenter.PrefInfoPresenter;
import com.zalvono.dschat.util.DownloadCache;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PrefFragment_MembersInjector implements MembersInjector<PrefFragment> {
  private final Provider<PrefInfoPresenter> mPresenterProvider;

  private final Provider<PreferencesHelper> mPreferencesHelperProvider;

  private final Provider<ApiManager> mApiManagerProvider;

  private final Provider<AccountManager> mAccountManagerProvider;

  private final Provider<DownloadCache> mDownloadCacheProvider;

  public PrefFragment_MembersInjector(
      Provider<PrefInfoPresenter> mPresenterProvider, Provider<PreferencesHelper> mPreferencesHelperProvider, Provider<ApiManager> mApiManagerProvider, Provider<AccountManager> mAccountManagerProvider, Provider<DownloadCache> mDownloadCacheProvider) {
    this.mPresenterProvider = mPresenterProvider;
    this.mPreferencesHelperProvider = mPreferencesHelperProvider;
    this.mApiManagerProvider = mApiManagerProvider;
    this.mAccountManagerProvider = mAccountManagerProvider;
    this.mDownloadCacheProvider = mDownloadCacheProvider;
  }

  public static MembersInjector<PrefFragment> create(
      Provider<PrefInfoPresenter> mPresenterProvider, Provider<PreferencesHelper> mPreferencesHelperProvider, Provider<ApiManager> mApiManagerProvider, Provider<AccountManager> mAccountManagerProvider, Provider<DownloadCache> mDownloadCacheProvider) {
    return new PrefFragment_MembersInjector(mPresenterProvider, mPreferencesHelperProvider, mApiManagerProvider, mAccountManagerProvider, mDownloadCacheProvider);
  }

  /**
   * Must run before PrefFragment uses its fields. getCacheUsedSize skips work when mDownloadCache
   * is null, but setupSortMethod and invalidate call mAccountManager, mPreferencesHelper and
   * mApiManager without null checks.
   */
  @Override
  public void injectMembers(PrefFragment instance) {
    PrefInfoFragment_MembersInjector.injectMPresenter(instance, mPresenterProvider.get());
    PrefInfoFragment_MembersInjector.injectMPreferencesHelper(instance, mPreferencesHelperProvider.get());
    PrefInfoFragment_MembersInjector.injectMApiManager(instance, mApiManagerProvider.get());
    PrefInfoFragment_MembersInjector.injectMAccountManager(instance, mAccountManagerProvider.get());
    PrefInfoFragment_MembersInjector.injectMDownloadCache(instance, mDownloadCacheProvider.get());
  }
}
