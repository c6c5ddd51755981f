/*
 * Shows an AlertDialog inside a retained support DialogFragment and reports dismiss and cancel to
 * the parent fragment or host context. onAttach looks up the required callbacks and an optional
 * dialog provider, checking the parent fragment before the context. onCreateDialog reads the
 * request code and cancellable flag from the arguments, then asks the provider for a dialog before
 * falling back to AlertDialogHelper.buildAlertDialog. Callers must call setFragmentManager, and
 * setData if needed, before show().
 */
package com.zalvono.dschat.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zalvono.dschat.util.AlertDialogHelper;

import java.util.HashMap;

public class AlertSupportFragment extends BaseDialogFragment implements AlertDialogHelper.IAlertFragment {

    private static final String TAG = "AlertSupportFragment";

    private AlertDialogHelper.Callbacks mCallbacks;
    private FragmentManager mFragmentManager;
    private AlertDialog mDialog;

    private int mRequestCode = AlertDialogHelper.REQUEST_CODE_NONE;
    private HashMap<String, Object> mData;
    private AlertDialogHelper.DialogProvider mProvider;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Resetting here means a re-attached retained instance builds its dialog again in
        // onCreateDialog instead of reusing one made for the earlier context.
        mDialog = null;

        mCallbacks = null;
        if (getParentFragment() instanceof AlertDialogHelper.Callbacks) {
            mCallbacks = (AlertDialogHelper.Callbacks)getParentFragment();
        } else if (context instanceof AlertDialogHelper.Callbacks) {
            mCallbacks = (AlertDialogHelper.Callbacks)context;
        }
        if (mCallbacks == null) {
            throw new ClassCastException(context.toString() + " must implement " + TAG + ".Callbacks");
        }

        // The provider is optional. If it is null, onCreateDialog always uses buildAlertDialog.
        mProvider = null;
        if (getParentFragment() instanceof AlertDialogHelper.DialogProvider) {
            mProvider = (AlertDialogHelper.DialogProvider)getParentFragment();
        } else if (context instanceof AlertDialogHelper.DialogProvider) {
            mProvider = (AlertDialogHelper.DialogProvider)context;
        }

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments bundle is required, since getInt and getBoolean are called on it without a
        // null check.
        Bundle buildBundle = getArguments();

        // REQUEST_CODE_NONE means no request code; callbacks are then cleared, so onDismiss and
        // onCancel report to nobody.
        mRequestCode = buildBundle.getInt(AlertDialogHelper.ARG_REQUEST_CODE, AlertDialogHelper.REQUEST_CODE_NONE);
        if (mRequestCode == AlertDialogHelper.REQUEST_CODE_NONE) {
            mCallbacks = null;
        }

        if (mProvider != null) {
            // The provider may return null to fall back to the helper-built dialog.
            mDialog = mProvider.getDialog(mRequestCode, mData);
        }

        if (mDialog == null) {
            mDialog = AlertDialogHelper.buildAlertDialog(getContext(), buildBundle, mData, mRequestCode, mCallbacks);
        }
        // A missing cancellable flag counts as true. Only an explicit false turns off
        // outside-touch cancelling, and the same flag drives setCancelable.
        if (!buildBundle.getBoolean(AlertDialogHelper.ARG_IS_CANCELLABLE, true)) {
            mDialog.setCanceledOnTouchOutside(false);
        }
        setCancelable(buildBundle.getBoolean(AlertDialogHelper.ARG_IS_CANCELLABLE, true));

        // Drops any listeners the builder or provider attached, so cancel and dismiss reach the
        // callbacks only through this fragment's onCancel and onDismiss.
        mDialog.setOnCancelListener(null);
        mDialog.setOnDismissListener(null);

        return mDialog;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keep the retained dialog from being dismissed when the view is destroyed.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports only if the callbacks also implement DismissCallbacks. When the request code is
        // REQUEST_CODE_NONE, mCallbacks is null, so nothing is reported.
        if (mCallbacks instanceof AlertDialogHelper.DismissCallbacks) {
            ((AlertDialogHelper.DismissCallbacks)mCallbacks).onDialogDismiss(mRequestCode, mData);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallbacks instanceof AlertDialogHelper.CancelCallbacks) {
            ((AlertDialogHelper.CancelCallbacks)mCallbacks).onDialogCanceled(mRequestCode, mData);
        }
    }

    @Override
    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Use support version of FragmentManager instead
     */
    @Override
    public void setFragmentManager(android.app.FragmentManager fragmentManager) {
        // Only the support FragmentManager is accepted, because show() passes it to the support
        // DialogFragment.show.
        throw new RuntimeException("Require support version of FragmentManager");
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        this.mData = data;
    }

    @Override
    public void show() {
        // Precondition: setFragmentManager must have been called first.
        if (mFragmentManager == null) {
            throw new RuntimeException("FragmentManager is not set yet");
        }
        // An IllegalStateException from the fragment transaction is logged and swallowed, so the
        // dialog is not shown and the caller is not told.
        try {
            show(mFragmentManager, "AlertSupportFragment");
        } catch (IllegalStateException e) {
            Log.e(TAG, "show AlertSupportFragment fail");
        }
    }
}
