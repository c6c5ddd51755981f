/*
 * Fills the injectable fields of an AdvancedSearchFragment from four Dagger providers.
 * injectMembers asks each provider for a value at injection time and hands it to a static helper
 * that writes one field, and those helpers can also be called on their own. One RecipientAdapter
 * provider backs three separate adapter fields.
 */
package com.zalvono.dschat.ui.fragment;

import com.zalvono.dschat.data.ApiManager;
import com.zalvono.dschat.data.local.PreferencesHelper;
import com.zalvono.dschat.ui.adapter.RecipientAdapter;
import com.zalvono.dschat.ui.presenter.AdvancedSearchPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AdvancedSearchFragment_MembersInjector implements MembersInjector<AdvancedSearchFragment> {
  private final Provider<AdvancedSearchPresenter> mPresenterProvider;

  private final Provider<PreferencesHelper> mPreferencesHelperProvider;

  /**
   * Backs the channel, user and mention adapter fields together. Its get() is called once per
   * field, so whether the three fields share one adapter depends on how that provider is scoped.
   */
  private final Provider<RecipientAdapter> mChannelAdapterAndMMentionAdapterAndMUserAdapterProvider;

  private final Provider<ApiManager> mApiManagerProvider;

  public AdvancedSearchFragment_MembersInjector(
      Provider<AdvancedSearchPresenter> mPresenterProvider,
      Provider<PreferencesHelper> mPreferencesHelperProvider,
      Provider<RecipientAdapter> mChannelAdapterAndMMentionAdapterAndMUserAdapterProvider,
      Provider<ApiManager> mApiManagerProvider) {
    this.mPresenterProvider = mPresenterProvider;
    this.mPreferencesHelperProvider = mPreferencesHelperProvider;
    this.mChannelAdapterAndMMentionAdapterAndMUserAdapterProvider = mChannelAdapterAndMMentionAdapterAndMUserAdapterProvider;
    this.mApiManagerProvider = mApiManagerProvider;
  }

  /**
   * Static factory that only forwards its four providers to the constructor, so an injector built
   * either way behaves the same.
   */
  public static MembersInjector<AdvancedSearchFragment> create(
      Provider<AdvancedSearchPresenter> mPresenterProvider,
      Provider<PreferencesHelper> mPreferencesHelperProvider,
      Provider<RecipientAdapter> mChannelAdapterAndMMentionAdapterAndMUserAdapterProvider,
      Provider<ApiManager> mApiManagerProvider) {
    return new AdvancedSearchFragment_MembersInjector(mPresenterProvider, mPreferencesHelperProvider, mChannelAdapterAndMMentionAdapterAndMUserAdapterProvider, mApiManagerProvider);
  }

  @Override
  public void injectMembers(AdvancedSearchFragment instance) {
    // Values are fetched lazily here, not when the injector is built. A provider that fails throws
    // before any later field is set.
    injectMPresenter(instance, mPresenterProvider.get());
    injectMPreferencesHelper(instance, mPreferencesHelperProvider.get());
    // Three separate get() calls on the same provider. With an unscoped provider, channel, user
    // and mention each receive their own RecipientAdapter.
    injectMChannelAdapter(instance, mChannelAdapterAndMMentionAdapterAndMUserAdapterProvider.get());
    injectMUserAdapter(instance, mChannelAdapterAndMMentionAdapterAndMUserAdapterProvider.get());
    injectMMentionAdapter(instance, mChannelAdapterAndMMentionAdapterAndMUserAdapterProvider.get());
    injectMApiManager(instance, mApiManagerProvider.get());
  }

  /**
   * Each helper assigns the fragment field directly from another class, so these fields must stay
   * visible within the package and not be private.
   */
  public static void injectMPresenter(AdvancedSearchFragment instance,
      AdvancedSearchPresenter mPresenter) {
    instance.mPresenter = mPresenter;
  }

  public static void injectMPreferencesHelper(AdvancedSearchFragment instance,
      PreferencesHelper mPreferencesHelper) {
    instance.mPreferencesHelper = mPreferencesHelper;
  }

  public static void injectMChannelAdapter(AdvancedSearchFragment instance,
      RecipientAdapter mChannelAdapter) {
    instance.mChannelAdapter = mChannelAdapter;
  }

  public static void injectMUserAdapter(AdvancedSearchFragment instance,
      RecipientAdapter mUserAdapter) {
    instance.mUserAdapter = mUserAdapter;
  }

  public static void injectMMentionAdapter(AdvancedSearchFragment instance,
      RecipientAdapter mMentionAdapter) {
    instance.mMentionAdapter = mMentionAdapter;
  }

  public static void injectMApiManager(AdvancedSearchFragment instance, ApiManager mApiManager) {
    instance.mApiManager = mApiManager;
  }
}
