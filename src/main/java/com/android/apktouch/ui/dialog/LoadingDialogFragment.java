package com.android.apktouch.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A LoadingDialog kept by a fragment manager under a fixed tag, so it survives re-creation and
 * any caller holding the manager can close it.
 */
public class LoadingDialogFragment extends DialogFragment {

    private static final String TAG = "LoadingDialogFragment";

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCELED_ON_TOUCH_OUTSIDE = "canceled_on_touch_outside";

    private DialogInterface.OnCancelListener mOnCancelListener;

    /** Shows a cancelable loading dialog; message and listener may be null. */
    public static void show(Context context, FragmentManager fm, CharSequence message,
            boolean canceledOnTouchOutside, DialogInterface.OnCancelListener listener) {
        show(context, fm, message, canceledOnTouchOutside, true, listener);
    }

    /** Shows a loading dialog unless one is already showing in this manager. */
    public static void show(Context context, FragmentManager fm, CharSequence message,
            boolean canceledOnTouchOutside, boolean cancelable, DialogInterface.OnCancelListener listener) {
        if (fm.isStateSaved() || fm.findFragmentByTag(TAG) != null) {
            return;
        }
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence(ARG_MESSAGE, message);
        args.putBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE, canceledOnTouchOutside);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        fragment.mOnCancelListener = listener;
        // Committed at once, so a dismiss right after finds it.
        fragment.showNow(fm, TAG);
    }

    /** Closes the loading dialog of this manager; true if one was showing. */
    public static boolean dismiss(FragmentManager fm) {
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            return false;
        }
        fragment.dismissAllowingStateLoss();
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LoadingDialog dialog = new LoadingDialog(getActivity());
        dialog.setMessage(getArguments().getCharSequence(ARG_MESSAGE));
        dialog.setCanceledOnTouchOutside(isCancelable()
                && getArguments().getBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }
}
