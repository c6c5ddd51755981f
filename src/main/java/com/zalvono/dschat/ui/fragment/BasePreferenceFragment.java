package com.zalvono.dschat.ui.fragment;

import android.content.Context;
import android.preference.PreferenceFragment;

import com.zalvono.dschat.App;
import com.zalvono.dschat.injection.component.UserComponent;

/**
 * Base of the settings screens (platform preferences). Injects the fragment from the signed-in
 * user's component when it attaches, so the injected fields are set before onCreate.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {

  @Override
  public void onAttach(Context context) {
    // Also calls onAttach(Activity), which subclasses may override.
    super.onAttach(context);
    App app = App.getInstance(context);
    UserComponent component = app.getUserComponent();
    if (component == null) {
      component = app.createUserComponent(context);
    }
    // Without a signed-in user there is no component; the fields stay unset.
    if (component != null) {
      inject(component);
    }
  }

  /**
   * Injects this fragment through the component's overload for its class. A subclass with
   * injected fields and none of the classes below overrides this.
   */
  protected void inject(UserComponent component) {
    if (this instanceof PrefFragment) {
      component.inject((PrefFragment) this);
    } else if (this instanceof PrefEncryptFragment) {
      component.inject((PrefEncryptFragment) this);
    }
  }
}
