package com.zalvono.dschat.ui.fragment;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog fragments (support FragmentManager).
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
