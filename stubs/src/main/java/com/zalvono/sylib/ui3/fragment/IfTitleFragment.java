/*
 * Stand-in for the maker's outside UI library (sylib ui3), which no registry serves. Only what this
 * project's callers use.
 */
package com.zalvono.sylib.ui3.fragment;

import androidx.annotation.StringRes;

/** A fragment that names the title its host shows while it is on screen. */
public interface IfTitleFragment {

    @StringRes
    int getTitleResId();
}
