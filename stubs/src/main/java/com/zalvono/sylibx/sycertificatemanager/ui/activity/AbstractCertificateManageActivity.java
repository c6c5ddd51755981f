/*
 * Stand-in for the maker's outside certificate-manager library (sylibx sycertificatemanager), which
 * no registry serves. Only what this project's callers use.
 */
package com.zalvono.sylibx.sycertificatemanager.ui.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen listing the certificates the user trusts; an app names its concrete subclass to the
 * error handlers so they can open it.
 */
public abstract class AbstractCertificateManageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The certificate list comes with the certificate issue.
        throw new UnsupportedOperationException("GAPS §1");
    }
}
