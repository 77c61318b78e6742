package com.android.apktouch.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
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

    /**
     * Shows a cancelable loading dialog.
     * @param message text beside the spinner, may be null
     * @param canceledOnTouchOutside whether a tap outside cancels it
     * @param listener told when the user cancels it, may be null
     */
    public static void show(Context context, FragmentManager fm, CharSequence message,
            boolean canceledOnTouchOutside, DialogInterface.OnCancelListener listener) {
        show(context, fm, message, canceledOnTouchOutside, true, listener);
    }

    /**
     * Shows a loading dialog unless one is already showing in this manager.
     * @param cancelable whether Back (and, with canceledOnTouchOutside, a tap outside) cancels it
     */
    public static void show(Context context, FragmentManager fm, CharSequence message,
            boolean canceledOnTouchOutside, boolean cancelable, DialogInterface.OnCancelListener listener) {
        if (fm == null || fm.isStateSaved() || fm.findFragmentByTag(TAG) != null) {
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

    /**
     * Closes the loading dialog of this manager.
     * @return true if one was showing
     */
    public static boolean dismiss(FragmentManager fm) {
        if (fm == null) {
            return false;
        }
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment instanceof LoadingDialogFragment) {
            ((LoadingDialogFragment) fragment).dismissAllowingStateLoss();
            return true;
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LoadingDialog dialog = new LoadingDialog(getActivity());
        Bundle args = getArguments();
        if (args != null) {
            dialog.setMessage(args.getCharSequence(ARG_MESSAGE));
            dialog.setCanceledOnTouchOutside(isCancelable()
                    && args.getBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE, false));
        }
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
