package com.zalvono.dschat.ui.activity

import com.zalvono.sylibx.sycertificatemanager.ui.activity.AbstractCertificateManageActivity

/**
 * The app's screen of trusted server certificates, opened by the sign-in error handling.
 */
class CertificateManageActivity : AbstractCertificateManageActivity()
