/*
 * Stand-in for the maker's outside web-API library (sylib syapi), which no registry serves. Only what
 * this project's callers use.
 */
package com.zalvono.sylib.syapi.webapi.net.exceptions;

import androidx.annotation.StringRes;

/**
 * A sign-in failure carrying the string resources that describe it: one for a direct address and
 * one for a QuickConnect ID.
 */
public class WebApiLoginException extends Exception {

    private final int errorCode;
    @StringRes
    private final int resId;
    @StringRes
    private final int quickConnectResId;

    public WebApiLoginException(int errorCode, @StringRes int resId, @StringRes int quickConnectResId) {
        super("Login failed with error code " + errorCode);
        this.errorCode = errorCode;
        this.resId = resId;
        this.quickConnectResId = quickConnectResId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** @return the message for this failure, worded for a QuickConnect ID if {@code isUsingQC}. */
    @StringRes
    public int getResId(boolean isUsingQC) {
        return isUsingQC ? quickConnectResId : resId;
    }
}
