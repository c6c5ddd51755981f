/*
 * Turns a login failure into user feedback: SSL handshake or peer-unverified errors go to
 * CertificateUtil's handler, and every other throwable becomes a non-cancelable AlertDialog. Both
 * shorter overloads feed the full showError. The record variant works out the QuickConnect flag
 * from the login data's host, and both pass false for the invalid-port flag. getAlertDialogBuilder
 * builds the message from getErrorMessage and may append a "learn more" link; showError then picks
 * the title and buttons by exception kind. A show listener makes that link tappable, and the
 * edit-style dialogs send their positive button to ActivityUtil to reopen the login activity.
 */
package com.zalvono.sylibx.switchaccount.core.ui.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zalvono.sylib.syapi.webapi.net.exceptions.WebApiLoginException
import com.zalvono.sylib.syhttp3.relay.RelayException
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil
import com.zalvono.sylib.util.NetworkUtils
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.throwable.BeeNotSupportException
import com.zalvono.sylibx.login.throwable.LoginRevokedException
import com.zalvono.sylibx.login.ui.BaseLoginActivity
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.switchaccount.R
import com.zalvono.sylibx.sycertificatemanager.ui.activity.AbstractCertificateManageActivity
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Holds no mutable state; everything a call needs arrives through its parameters.
 */
object LoginErrorUtil {
    /**
     * Used as URLSpan targets in getAlertDialogBuilder, where the Bee link wins if both could
     * apply.
     */
    private const val LINK_BEE_TUTORIAL = "https://link.example/bee-tutorial"
    private const val LINK_QC_TUTORIAL =
        "https://kb.example/tutorial/network/remote-access"

    /**
     * display specific message according to exception throws during login API call. with history record.
     *
     * @param fragmentActivity   pass to getSupportFragmentManager to show certificate error dialog
     * @param throwable          exception
     * @param canEdit            exception invalid, ask user check input info
     * @param certificateCallBack [AbstractCertificateUtil.CallBack] handler result for certificate setting dialog.
     * @param loginData login data use for login method, contain or will corrected as the login input information.
     * @param certificateManageActivityClass [Class] specific certificate task, activity should extend [AbstractCertificateManageActivity]
     * @param loginActivityClass [Class] specific login task, activity should extend [BaseLoginActivity]
     */
    fun showErrorWithRecord(
        fragmentActivity: FragmentActivity,
        throwable: Throwable,
        canEdit: Boolean,
        certificateCallBack: AbstractCertificateUtil.CallBack?,
        loginData: LoginData?,
        certificateManageActivityClass: Class<out AbstractCertificateManageActivity>,
        loginActivityClass: Class<out BaseLoginActivity>,
    ) {
        // A null loginData gives a null host here; how that is classified is up to RelayUtil. The
        // positional false is isWebLoginInvalidPort, so a portal-port error reached through this
        // path always shows the dsm6 wording.
        val isUsingQC = RelayUtil.isQuickConnectId(loginData?.baseUrl?.host)
        showError(
            fragmentActivity,
            throwable,
            isUsingQC,
            false,
            canEdit,
            certificateCallBack,
            loginData,
            certificateManageActivityClass,
            loginActivityClass
        )
    }

    /**
     * display specific message according to exception throws during login API call.
     *
     * @param fragmentActivity   pass to getSupportFragmentManager to show certificate error dialog
     * @param e                  exception
     * @param isUsingQC          exception throw from QuickConnect method
     * @param canEdit            exception invalid, ask user check input info
     * @param certificateManageActivityClass [Class] specific certificate task, activity should extend [AbstractCertificateManageActivity]
     * @param loginActivityClass [Class] specific login task, activity should extend [BaseLoginActivity]
     */
    fun showError(
        fragmentActivity: FragmentActivity,
        e: Throwable,
        isUsingQC: Boolean,
        canEdit: Boolean,
        certificateManageActivityClass: Class<out AbstractCertificateManageActivity>,
        loginActivityClass: Class<out BaseLoginActivity>
    ) {
        // With no login data, certificate handling gets a null address, the default message is the
        // generic network text, and the edit dialogs navigate with null login data.
        showError(
            fragmentActivity,
            e,
            isUsingQC,
            isWebLoginInvalidPort = false,
            canEdit,
            certificateCallBack = null,
            loginData = null,
            certificateManageActivityClass,
            loginActivityClass
        )
    }

    /**
     * show error and proceed with relevant settings or actions for certain errors.
     *
     * @param fragmentActivity   Fragment activity used to show the dialog and handle certificate errors
     * @param throwable          exception
     * @param isUsingQC          the login address is QuickConnectId or not
     * @param canEdit            exception invalid, ask user check input info
     * @param certificateCallBack  handler result for certificate setting dialog.
     * @param loginData login data use for login method, contain or will corrected as the login input information.
     * @param certificateManageActivityClass [Class] specific certificate task, activity should extend [AbstractCertificateManageActivity]
     * @param loginActivityClass [Class] specific login task, activity should extend [BaseLoginActivity]
     */
    fun showError(
        fragmentActivity: FragmentActivity,
        throwable: Throwable,
        isUsingQC: Boolean,
        isWebLoginInvalidPort: Boolean,
        canEdit: Boolean,
        certificateCallBack: AbstractCertificateUtil.CallBack?,
        loginData: LoginData?,
        certificateManageActivityClass: Class<out AbstractCertificateManageActivity>,
        loginActivityClass: Class<out BaseLoginActivity>
    ) {
        // Stops any dialog or certificate flow from starting on an activity that is going away.
        if (fragmentActivity.isFinishing) {
            return
        }

        // Certificate failures skip the dialog entirely, so canEdit, isUsingQC and
        // isWebLoginInvalidPort have no effect here.
        if (throwable is SSLHandshakeException || throwable is SSLPeerUnverifiedException) {
            handleCertificateException(
                fragmentActivity,
                throwable,
                certificateCallBack,
                certificateManageActivityClass,
                loginData
            )
        } else {
            // The builder already carries the composed message and setCancelable(false); the
            // branches below mostly add only a title and buttons.
            val builder: AlertDialog.Builder = getAlertDialogBuilder(
                fragmentActivity,
                throwable,
                loginData,
                isUsingQC,
                isWebLoginInvalidPort
            )
            val alertDialog: AlertDialog
            // Checked first, so an unreachable-type error such as RelayException always gets the
            // connect-fail title and a single OK, even when canEdit is true.
            if (isUnreachableException(throwable)) {
                alertDialog = builder
                    .setTitle(fragmentActivity.getString(R.string.error_connect_fail_title))
                    .setPositiveButton(R.string.str_ok, null)
                    .create()
            } else if (canEdit && throwable is LoginRevokedException) {
                // The session-timeout message replaces the composed one, dropping any learn-more
                // link; OK reopens the login screen and Cancel just dismisses.
                alertDialog = builder
                    .setTitle(fragmentActivity.getString(R.string.str_invalid_connection))
                    .setMessage(fragmentActivity.getString(R.string.error__login__session_timeout__action))
                    .setPositiveButton(fragmentActivity.getString(R.string.str_ok)) { _: DialogInterface?, which: Int ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            onPositiveButtonClick(
                                fragmentActivity, loginData, loginActivityClass
                            )
                        }
                    }
                    .setNegativeButton(fragmentActivity.getString(R.string.str_cancel), null)
                    .create()
            } else if (canEdit && throwable is WebApiException && throwable.webApiErrorCode == WebApiErrorCode.WEBAPI_AUTH_ERR_INVALID) {
                // Keeps the composed message from the builder, but labels the positive button as
                // editing the connection, which opens the login activity.
                alertDialog = builder
                    .setTitle(fragmentActivity.getString(R.string.str_invalid_connection))
                    .setPositiveButton(fragmentActivity.getString(R.string.str_edit_connection)) { _: DialogInterface?, which: Int ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            onPositiveButtonClick(
                                fragmentActivity, loginData, loginActivityClass
                            )
                        }
                    }
                    .setNegativeButton(fragmentActivity.getString(R.string.str_cancel), null)
                    .create()
            } else {
                // Also covers revoked and invalid-auth errors when canEdit is false, so those show
                // only the plain error title with OK.
                alertDialog = builder
                    .setTitle(R.string.error)
                    .setPositiveButton(R.string.str_ok, null)
                    .create()
            }

            // Setting the movement method in the show listener means the message view already
            // exists. Without LinkMovementMethod the URLSpan would show as text but not respond to
            // taps.
            alertDialog.setOnShowListener {
                alertDialog.findViewById<View>(
                    android.R.id.message
                )?.let {
                    if (it is TextView) {
                        it.movementMethod = LinkMovementMethod.getInstance()
                    }
                }
            }
            alertDialog.show()
        }
    }

    /**
     * ConnectException, SocketTimeoutException, SocketException, UnknownHostException and
     * RelayException decide which errors get the connect-fail title in showError.
     */
    private fun isUnreachableException(e: Throwable): Boolean =
        e is ConnectException || e is SocketTimeoutException || e is SocketException
                || e is UnknownHostException || e is RelayException

    private fun onPositiveButtonClick(
        activity: Activity,
        loginData: LoginData?,
        loginActivityClass: Class<out BaseLoginActivity>
    ) {
        // loginData may be null when the call arrives from the short showError overload.
        ActivityUtil.navigateToLoginActivity(activity, loginData, loginActivityClass)
    }

    private fun handleCertificateException(
        fragmentActivity: FragmentActivity,
        exception: Throwable,
        certificateCallBack: AbstractCertificateUtil.CallBack?,
        certificateManageActivityClass: Class<out AbstractCertificateManageActivity>,
        data: LoginData?,
    ) {
        // Passes the user's typed address, which is null when no login data was supplied.
        CertificateUtil.handleCertificateError(
            data?.userInputAddress,
            exception,
            fragmentActivity,
            certificateCallBack,
            certificateManageActivityClass
        )
    }

    private fun getAlertDialogBuilder(
        activity: Activity,
        e: Throwable?,
        loginData: LoginData?,
        isUsingQC: Boolean,
        isWebLoginInvalidPort: Boolean,
    ): AlertDialog.Builder {
        val builder = AlertDialog.Builder(activity)
        // Without cancel, the user can close the dialog only with one of its buttons.
        builder.setCancelable(false)

        // A SpannableStringBuilder keeps the URLSpan of an appended link intact inside the dialog
        // message.
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(
            SpannableString(
                getErrorMessage(
                    activity,
                    e,
                    loginData,
                    isUsingQC,
                    isWebLoginInvalidPort
                )
            )
        )

        // Branches are tried in order. A Bee-unsupported error gets the Bee link; otherwise, for
        // example, an IOException while the network is connected and the address is not a
        // QuickConnect ID gets the QuickConnect link. Anything else gets no link.
        val learnMoreLink = when {
            e?.isBeeNotSupport() == true -> LINK_BEE_TUTORIAL
            showLearnMoreQC(activity, e, isUsingQC) -> LINK_QC_TUTORIAL
            else -> null
        }
        learnMoreLink?.let {
            // The leading newline puts the link on its own line. The span covers the whole string,
            // newline included.
            val learnMore =
                String.format("\n%s", activity.getString(R.string.str_learn_more))
            val learnMoreSpan = SpannableString(learnMore)
            learnMoreSpan.setSpan(URLSpan(it), 0, learnMore.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.append(learnMoreSpan)
        }

        builder.setMessage(spannableStringBuilder)
        return builder
    }

    /**
     * All three must hold: the device has a network, the address is not QuickConnect, and the
     * error is an IOException (a null e fails the type check).
     */
    private fun showLearnMoreQC(context: Context, e: Throwable?, isUsingQC: Boolean) =
        NetworkUtils.isNetworkConnected(context) && !isUsingQC && e is IOException

    /**
     * Treats either form as the same case: a WebApiException carrying the Bee-OS-not-supported
     * code, or a dedicated BeeNotSupportException.
     */
    private fun Throwable.isBeeNotSupport() =
        (this is WebApiException && this.webApiErrorCode == WebApiErrorCode.WEBAPI_ERR_BEE_OS_NOT_SUPPORT)
            || this is BeeNotSupportException

    private fun getDefaultErrorMessage(context: Context, data: LoginData?): String {
        // The QuickConnect flag is worked out again from the data's host, separate from the
        // isUsingQC parameter the caller passed.
        val isUsingQC = RelayUtil.isQuickConnectId(data?.baseUrl?.host)
        // Example: null data gives the generic network text, and so does a QuickConnect host. Only
        // a non-QuickConnect address lists the tried URLs.
        return if (data != null && !isUsingQC) {
            context.getString(
                R.string.error_connect_fail_with_address, getUrlAddress(context, data)
            )
        } else {
            context.getString(R.string.error_connect_fail_network)
        }
    }

    /**
     * Joins each candidate as host:port followed by its path, with the localized comma only
     * between entries. For example, two URLs on host nas, ports 80 and 443 with empty paths, give
     * "nas:80<comma>nas:443". An empty list returns an empty string.
     */
    private fun getUrlAddress(context: Context, data: LoginData): String {
        var urlAddress = ""
        val possibleUrls = SynoLoginUtil.getPossibleUrlList(context, data.userInputAddress, data.isHttps)
        val comma = context.getString(R.string.comma)
        possibleUrls.forEachIndexed { index, url ->
            if (index != possibleUrls.size - 1) {
                urlAddress += "${url.host}:${url.port}${url.path}$comma"
            } else {
                urlAddress += "${url.host}:${url.port}${url.path}"
            }
        }
        return urlAddress
    }

    private fun getErrorMessage(
        context: Context,
        e: Throwable?,
        data: LoginData?,
        isUsingQC: Boolean,
        isWebLoginInvalidPort: Boolean,
    ): String {
        // The default is worked out up front and kept unless a branch below replaces it; the first
        // matching branch wins, and being offline overrides every exception type.
        var errorMessage = getDefaultErrorMessage(context, data)
        if (!NetworkUtils.isNetworkConnected(context)) {
            errorMessage = context.getString(R.string.error_connect_fail_offline)
        } else if (e is WebApiLoginException) {
            // The resource is chosen by the exception itself, depending on whether QuickConnect
            // was used.
            errorMessage = context.getString(e.getResId(isUsingQC))
        } else if (e?.isBeeNotSupport() == true) {
            errorMessage = context.getString(R.string.error__login__bee_not_support)
        } else if (e is WebApiException) {
            // Only the portal-port error gets a local choice of wording; every other WebApi code
            // uses the exception's own message text.
            if (e.webApiErrorCode == WebApiErrorCode.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID) {
                // This flag is true only when a caller uses the full showError directly; both
                // shorter overloads pass false.
                errorMessage = if (isWebLoginInvalidPort) {
                    context.getString(R.string.error_login_port_invalid_dsm7)
                } else {
                    context.getString(R.string.error_login_port_invalid_dsm6)
                }
            } else {
                errorMessage = e.getMessage(context)
            }
        } else if (e is RelayException) {
            // Any errno not matched below leaves the default address or network message in place.
            when (e.errno) {
                4 -> {
                    // QuickConnect ID not found
                    errorMessage = context.getString(R.string.error_connect_fail_relay_qc_id_fail)
                }
                100 -> {
                    // Host is offline
                    errorMessage = context.getString(R.string.error_connect_fail_relay_ds_offline)
                }
                19 -> {
                    // tunnel disabled
                    errorMessage = context.getString(R.string.error_tunnel_disabled)
                }
            }
        }
        return errorMessage
    }
}
