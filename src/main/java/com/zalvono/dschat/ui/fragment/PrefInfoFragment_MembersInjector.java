/*
 * Fills the fragment's five injected fields from five providers. The constructor and create only
 * store the providers, so nothing is fetched until injectMembers runs. Each static inject method
 * writes one field, so a caller can set any single field from a value it already has.
 */
package com.zalvono.dschat.ui.fragment;

import com.zalvono.dschat.data.AccountManager;
import com.zalvono.dschat.data.ApiManager;
import com.zalvono.dschat.data.local.PreferencesHelper;
import com.zalvono.dschat.ui.presenter.PrefInfoPresenter;
import com.zalvono.dschat.util.DownloadCache;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the five injected fields of PrefInfoFragment. The static helpers are also used by the
 * injectors of its subclasses (PrefFragment_MembersInjector).
 */
public final class PrefInfoFragment_MembersInjector implements MembersInjector<PrefInfoFragment> {
  private final Provider<PrefInfoPresenter> mPresenterProvider;

  private final Provider<PreferencesHelper> mPreferencesHelperProvider;

  private final Provider<ApiManager> mApiManagerProvider;

  private final Provider<AccountManager> mAccountManagerProvider;

  private final Provider<DownloadCache> mDownloadCacheProvider;

  public PrefInfoFragment_MembersInjector(
      Provider<PrefInfoPresenter> mPresenterProvider, Provider<PreferencesHelper> mPreferencesHelperProvider, Provider<ApiManager> mApiManagerProvider, Provider<AccountManager> mAccountManagerProvider, Provider<DownloadCache> mDownloadCacheProvider) {
    this.mPresenterProvider = mPresenterProvider;
    this.mPreferencesHelperProvider = mPreferencesHelperProvider;
    this.mApiManagerProvider = mApiManagerProvider;
    this.mAccountManagerProvider = mAccountManagerProvider;
    this.mDownloadCacheProvider = mDownloadCacheProvider;
  }

  /**
   * Same as the constructor; making the injector fetches no value.
   */
  public static MembersInjector<PrefInfoFragment> create(
      Provider<PrefInfoPresenter> mPresenterProvider, Provider<PreferencesHelper> mPreferencesHelperProvider, Provider<ApiManager> mApiManagerProvider, Provider<AccountManager> mAccountManagerProvider, Provider<DownloadCache> mDownloadCacheProvider) {
    return new PrefInfoFragment_MembersInjector(mPresenterProvider, mPreferencesHelperProvider, mApiManagerProvider, mAccountManagerProvider, mDownloadCacheProvider);
  }

  @Override
  public void injectMembers(PrefInfoFragment instance) {
    // Each provider's get runs once per call, in field declaration order, and whatever it returns
    // at that moment is stored; a provider may hand back the same object or a new one on each
    // call.
    injectMPresenter(instance, mPresenterProvider.get());
    injectMPreferencesHelper(instance, mPreferencesHelperProvider.get());
    injectMApiManager(instance, mApiManagerProvider.get());
    injectMAccountManager(instance, mAccountManagerProvider.get());
    injectMDownloadCache(instance, mDownloadCacheProvider.get());
  }

  /**
   * Writes the package-private field straight, with no null check, which is why this class sits in
   * the fragment's package.
   */
  public static void injectMPresenter(PrefInfoFragment instance, PrefInfoPresenter mPresenter) {
    instance.mPresenter = mPresenter;
  }

  public static void injectMPreferencesHelper(PrefInfoFragment instance,
      PreferencesHelper mPreferencesHelper) {
    instance.mPreferencesHelper = mPreferencesHelper;
  }

  public static void injectMApiManager(PrefInfoFragment instance, ApiManager mApiManager) {
    instance.mApiManager = mApiManager;
  }

  public static void injectMAccountManager(PrefInfoFragment instance,
      AccountManager mAccountManager) {
    instance.mAccountManager = mAccountManager;
  }

  public static void injectMDownloadCache(PrefInfoFragment instance,
      DownloadCache mDownloadCache) {
    instance.mDownloadCache = mDownloadCache;
  }
}
