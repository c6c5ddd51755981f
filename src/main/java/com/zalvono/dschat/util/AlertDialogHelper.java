/*
 * Builds retained alert dialogs from plain arguments and routes their button, dismiss and cancel
 * events back to the host. A caller fills a Builder with texts, a request code, a cancellable
 * flag, a data map and exactly one kind of FragmentManager. build() packs the texts and flags into
 * a Bundle and returns an IAlertFragment: an AlertFragment for the platform manager or an
 * AlertSupportFragment for the androidx one. The caller then calls show() on it. When the dialog
 * is created, AlertFragment asks a host DialogProvider for a dialog and otherwise falls back to
 * buildAlertDialog, whose buttons report to the host's Callbacks.
 */
package com.zalvono.dschat.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.zalvono.dschat.ui.fragment.AlertSupportFragment;

import java.util.HashMap;

public class AlertDialogHelper {

    private static final String TAG = AlertDialogHelper.class.getSimpleName();

    public static final String ARG_IS_CANCELLABLE = "ARG_IS_CANCELLABLE";
    public static final String ARG_REQUEST_CODE = "ARG_REQUEST_CODE";

    public static final int TYPE_POSITIVE = 0;
    public static final int TYPE_NEGATIVE = 1;
    public static final int TYPE_NEUTRAL = 2;

    /**
     * Request code for a dialog that should report nothing; AlertFragment drops its callbacks when
     * it reads this value, so no button, dismiss or cancel event reaches the host.
     */
    public static final int REQUEST_CODE_NONE = -1;

    private static final String ARG_POSITIVE_BUTTON_TEXT = "ARG_POSITIVE_BUTTON_TEXT";
    private static final String ARG_NEGATIVE_BUTTON_TEXT = "ARG_NEGATIVE_BUTTON_TEXT";
    private static final String ARG_NEUTRAL_BUTTON_TEXT = "ARG_NEUTRAL_BUTTON_TEXT";

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    /**
     * Common surface of the platform and support dialog fragments, so Builder.build can return
     * either. setFragmentManager and setData must be called before show.
     */
    public interface IAlertFragment {

        void setData(HashMap<String, Object> data);

        void setFragmentManager(androidx.fragment.app.FragmentManager supportFragmentManager);

        void setFragmentManager(FragmentManager fragmentManager);

        void show();

    }

    /**
     * Marker type only; a host implements one or more of the subinterfaces, and each call site
     * checks the matching one with instanceof before calling it.
     */
    public interface Callbacks {
    }

    /**
     * Lets the host supply its own dialog for a request code; returning null makes AlertFragment
     * build the default dialog from the Builder arguments.
     */
    public interface DialogProvider {
        AlertDialog getDialog(int requestCode, HashMap<String, Object> data);
    }

    public interface ClickCallbacks extends Callbacks {
        void onDialogButtonClicked(int requestCode, int type, HashMap<String, Object> data);
    }

    public interface DismissCallbacks extends Callbacks {
        void onDialogDismiss(int requestCode, HashMap<String, Object> data);
    }

    public interface CancelCallbacks extends Callbacks {
        void onDialogCanceled(int requestCode, HashMap<String, Object> data);
    }

    public interface FullCallbacks extends ClickCallbacks, DismissCallbacks, CancelCallbacks {
    }

    public static class AlertFragment extends DialogFragment implements IAlertFragment {

        /**
         * Host found in onAttach; set to null in onCreateDialog when the request code is
         * REQUEST_CODE_NONE.
         */
        private Callbacks mCallbacks;
        private DialogProvider mProvider;
        private AlertDialog mDialog;

        private int mRequestCode = REQUEST_CODE_NONE;
        /**
         * Platform manager used by show(); it is set by Builder.build and is not stored in the
         * arguments Bundle.
         */
        private FragmentManager mFragmentManager;
        /**
         * Caller data handed back unchanged in every callback; it lives only in this instance, not
         * in the arguments.
         */
        private HashMap<String, Object> mData;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // Clears references from an earlier attach, because the retained instance can outlive
            // its previous host.
            mCallbacks = null;
            mProvider = null;
            mDialog = null;

            if (getParentFragment() instanceof Callbacks) {
                mCallbacks = (Callbacks) getParentFragment();
            } else if (context instanceof Callbacks) {
                mCallbacks = (Callbacks) context;
            }
            if (mCallbacks == null) {
                throw new ClassCastException(context.toString() + " must implement " + TAG + ".Callbacks");
            }

            if (getParentFragment() instanceof DialogProvider) {
                mProvider = (DialogProvider) getParentFragment();
            } else if (context instanceof DialogProvider) {
                mProvider = (DialogProvider) context;
            }

            // Keeps this instance across configuration changes, which is what preserves mData and
            // the other in-memory fields.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            mRequestCode = args.getInt(ARG_REQUEST_CODE, REQUEST_CODE_NONE);
            if (mRequestCode == REQUEST_CODE_NONE) {
                mCallbacks = null;
            }

            if (mProvider != null) {
                mDialog = mProvider.getDialog(mRequestCode, mData);
            }
            if (mDialog == null) {
                mDialog = buildAlertDialog(getActivity(), args, mData, mRequestCode, mCallbacks);
            }

            // The cancellable flag defaults to true if the key is absent; when it is false,
            // outside-touch cancelling is turned off explicitly in addition to setCancelable.
            if (!args.getBoolean(ARG_IS_CANCELLABLE, true)) {
                mDialog.setCanceledOnTouchOutside(false);
            }
            setCancelable(args.getBoolean(ARG_IS_CANCELLABLE, true));

            // force set null for callbacks will be called by ourself
            mDialog.setOnCancelListener(null);
            mDialog.setOnDismissListener(null);

            return mDialog;
        }

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();
            if (dialog != null && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }
            super.onDestroyView();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (mCallbacks instanceof DismissCallbacks) {
                ((DismissCallbacks) mCallbacks).onDialogDismiss(mRequestCode, mData);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (mCallbacks instanceof CancelCallbacks) {
                ((CancelCallbacks) mCallbacks).onDialogCanceled(mRequestCode, mData);
            }
        }

        @Override
        public void setFragmentManager(androidx.fragment.app.FragmentManager supportFragmentManager) {
            throw new RuntimeException("Require app version of FragmentManager");
        }

        @Override
        public void setFragmentManager(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        @Override
        public void setData(HashMap<String, Object> data) {
            mData = data;
        }

        @Override
        public void show() {
            if (mFragmentManager == null) {
                throw new RuntimeException("FragmentManager is not set yet");
            }

            try {
                show(mFragmentManager, AlertFragment.class.getSimpleName());
            } catch (IllegalStateException e) {
                Log.e(TAG, "show AlertSupportFragment fail");
            }
        }

    }

    /**
     * Collects dialog settings; every setter returns this for chaining. The resource-id overloads
     * resolve the text at once with the constructor's Context, so that Context must be usable
     * then.
     */
    public static class Builder {

        private Context mContext;
        private androidx.fragment.app.FragmentManager mSupportFragmentManager;
        private FragmentManager mAppFragmentManager;
        private boolean mCancellable = true;
        private String mPositiveButton;
        private String mNegativeButton;
        private String mNeutralButton;

        private String mTitle;
        private String mMessage;
        private int mRequestCode = REQUEST_CODE_NONE;

        private HashMap<String, Object> mData;

        public Builder(Context context) {
            this(context, REQUEST_CODE_NONE);
        }

        public Builder(Context context, int requestCode) {
            mContext = context;
            mRequestCode = requestCode;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(@StringRes int resId) {
            mTitle = mContext.getString(resId);
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(@StringRes int resId) {
            mMessage = mContext.getString(resId);
            return this;
        }

        public Builder setPositiveButton(String positiveButton) {
            mPositiveButton = positiveButton;
            return this;
        }

        public Builder setPositiveButton(@StringRes int resId) {
            mPositiveButton = mContext.getString(resId);
            return this;
        }

        public Builder setNegativeButton(String negativeButton) {
            mNegativeButton = negativeButton;
            return this;
        }

        public Builder setNegativeButton(@StringRes int resId) {
            mNegativeButton = mContext.getString(resId);
            return this;
        }

        public Builder setNeutralButton(String neutralButton) {
            mNeutralButton = neutralButton;
            return this;
        }

        public Builder setNeutralButton(@StringRes int resId) {
            mNeutralButton = mContext.getString(resId);
            return this;
        }

        public Builder setCancelable(boolean cancellable) {
            mCancellable = cancellable;
            return this;
        }

        public Builder setData(HashMap<String, Object> data) {
            mData = data;
            return this;
        }

        public Builder setFragmentManger(androidx.fragment.app.FragmentManager supportFragmentManager) {
            mSupportFragmentManager = supportFragmentManager;
            // set to null because this helper support single type to show, either app or support FM
            mAppFragmentManager = null;
            return this;
        }

        public Builder setFragmentManger(FragmentManager fragmentManager) {
            mAppFragmentManager = fragmentManager;
            // set to null because this helper support single type to show, either app or support FM
            mSupportFragmentManager = null;
            return this;
        }

        /**
         * Requires exactly one FragmentManager and chooses the fragment class by which one was
         * set; for example, after setFragmentManger with an androidx manager the result is an
         * AlertSupportFragment. Texts and flags go into the Bundle, while the data map is handed
         * over through setData.
         */
        public IAlertFragment build() {

            if (mSupportFragmentManager == null && mAppFragmentManager == null) {
                throw new RuntimeException("need to set FragmentManager before build");
            }

            // The two setters each clear the other manager, so this check only guards the
            // one-manager rule.
            if (mSupportFragmentManager != null && mAppFragmentManager != null) {
                throw new RuntimeException("FragmentManager is ambiguous");
            }

            boolean isSupport = mSupportFragmentManager != null;
            IAlertFragment dialogFragment;

            // wrap up all used params into a bundle
            Bundle params = new Bundle();
            params.putInt(ARG_REQUEST_CODE, mRequestCode);
            params.putBoolean(ARG_IS_CANCELLABLE, mCancellable);
            params.putString(ARG_TITLE, mTitle);
            params.putString(ARG_MESSAGE, mMessage);
            params.putString(ARG_POSITIVE_BUTTON_TEXT, mPositiveButton);
            params.putString(ARG_NEGATIVE_BUTTON_TEXT, mNegativeButton);
            params.putString(ARG_NEUTRAL_BUTTON_TEXT, mNeutralButton);

            if (isSupport) {
                AlertSupportFragment fragment = new AlertSupportFragment();
                fragment.setArguments(params);
                fragment.setFragmentManager(mSupportFragmentManager);
                fragment.setData(mData);
                dialogFragment = fragment;
            } else {
                AlertFragment fragment = new AlertFragment();
                fragment.setArguments(params);
                fragment.setFragmentManager(mAppFragmentManager);
                fragment.setData(mData);
                dialogFragment = fragment;
            }

            return dialogFragment;
        }
    }

    /**
     * Builds the default dialog from the Bundle keys written by Builder.build. A button is added
     * only when its text is non-null, so a dialog with no button texts has no buttons. A click
     * reports requestCode, the button's TYPE_ constant and data if callbacks implements
     * ClickCallbacks; a null callbacks makes every click silent.
     */
    public static AlertDialog buildAlertDialog(Context context, Bundle args, final HashMap<String, Object> data, final int requestCode, final Callbacks callbacks) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getString(ARG_MESSAGE));
        builder.setCancelable(args.getBoolean(ARG_IS_CANCELLABLE, true));

        // prepare positive button
        if (args.getString(ARG_POSITIVE_BUTTON_TEXT) != null) {
            builder.setPositiveButton(args.getString(ARG_POSITIVE_BUTTON_TEXT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbacks instanceof ClickCallbacks) {
                        ((ClickCallbacks) callbacks).onDialogButtonClicked(requestCode, TYPE_POSITIVE, data);
                    }
                }
            });
        }

        // prepare negative button
        if (args.getString(ARG_NEGATIVE_BUTTON_TEXT) != null) {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE_BUTTON_TEXT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbacks instanceof ClickCallbacks) {
                        ((ClickCallbacks) callbacks).onDialogButtonClicked(requestCode, TYPE_NEGATIVE, data);
                    }
                }
            });
        }

        // prepare neutral button
        if (args.getString(ARG_NEUTRAL_BUTTON_TEXT) != null) {
            builder.setNeutralButton(args.getString(ARG_NEUTRAL_BUTTON_TEXT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbacks instanceof ClickCallbacks) {
                        ((ClickCallbacks) callbacks).onDialogButtonClicked(requestCode, TYPE_NEUTRAL, data);
                    }
                }
            });
        }

        return builder.create();
    }
}
