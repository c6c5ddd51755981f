/*
 * Sets PrefEncryptFragment's package-visible mApiManager from a Provider. injectMembers calls the
 * provider's get on each injection. The static injectMApiManager lets other code set the field
 * without building an injector.
 */
package com.zalvono.dschat.ui.fragment;

import com.zalvono.dschat.data.ApiManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PrefEncryptFragment_MembersInjector implements MembersInjector<PrefEncryptFragment> {
  private final Provider<ApiManager> mApiManagerProvider;

  public PrefEncryptFragment_MembersInjector(Provider<ApiManager> mApiManagerProvider) {
    this.mApiManagerProvider = mApiManagerProvider;
  }

  public static MembersInjector<PrefEncryptFragment> create(Provider<ApiManager> mApiManagerProvider) {
    return new PrefEncryptFragment_MembersInjector(mApiManagerProvider);
  }

  @Override
  public void injectMembers(PrefEncryptFragment instance) {
    injectMApiManager(instance, mApiManagerProvider.get());
  }

  public static void injectMApiManager(PrefEncryptFragment instance, ApiManager mApiManager) {
    instance.mApiManager = mApiManager;
  }
}
