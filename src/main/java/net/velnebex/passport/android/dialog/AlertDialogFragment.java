/*
 * Message dialog with one positive button and an optional cancel button, built from a Bundle of
 * arguments so the framework can recreate it after a configuration change. Every static factory
 * funnels into create, which stores the request code, texts and cancel flag; onCreateDialog reads
 * them back. A positive click goes through OnButtonClickListener to the target fragment if it
 * implements it, otherwise to the host activity, otherwise nowhere.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.velnebex.passport.android.fi.R;

public class AlertDialogFragment extends BaseDialogFragment {

    public interface OnButtonClickListener {
        abstract void onButtonClicked( int requestCode, int whichButton );
    }
    /**
     * Passes -1 as the request code and no target, so a click reaches only a host activity that
     * implements the listener.
     */
    public static AlertDialogFragment createWithTitleAndMessage(String title, String message) {
        return create(null, -1, null, title, message, false);
    }

    public static AlertDialogFragment createWithMessage(Fragment target, int requestCode, String message) {
        return create(target, requestCode, null, null, message, false);
    }

    public static AlertDialogFragment createWithTitle(Fragment target, int requestCode, String title, String message) {
        return create(target, requestCode, null, title, message, false);
    }

    /**
     * A null title leaves the dialog untitled, and a null positiveButtonTitle falls back to the ok
     * string. The request code is stored both in the arguments and with setTargetFragment; the
     * click handler reads it from the arguments.
     */
    public static AlertDialogFragment create(Fragment target, int requestCode, String positiveButtonTitle, String title, String message,
            boolean isEnableCancelButton) {
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("positiveButtonTitle", positiveButtonTitle);
        args.putString("message", message);
        args.putBoolean("isEnableCancelButton", isEnableCancelButton);
        args.putString("title", title);

        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(target, requestCode);
        return fragment;
    }

    public static AlertDialogFragment createMessageOnly(String message) {
        return create(null, -1, null, null, message, false);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getArguments().getString("message"));

        String title = getArguments().getString("title");
        if ( title != null ) {
            builder.setTitle(title);
        }

        String positiveButtonTitle = getArguments().getString("positiveButtonTitle");
        if ( positiveButtonTitle == null ) {
            positiveButtonTitle = getString(R.string.ok);
        }

        builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

                // Reading from the arguments keeps the code across recreation. Here which is
                // DialogInterface.BUTTON_POSITIVE, that is -1.
                int requestCode = getArguments().getInt("requestCode");

                OnButtonClickListener target = null;
                // The target fragment wins over the activity. If neither implements the interface,
                // the click only closes the dialog.
                if ( getTargetFragment() != null && getTargetFragment() instanceof OnButtonClickListener ) {
                    target = (OnButtonClickListener)getTargetFragment();
                } else if ( getActivity() != null && getActivity() instanceof OnButtonClickListener ) {
                    target = (OnButtonClickListener)getActivity();
                } else {
                    return;
                }

                target.onButtonClicked(requestCode, which);

            }
        });

        if ( getArguments().getBoolean("isEnableCancelButton") ) {
            // With a null listener the cancel button just dismisses, with no callback.
            builder.setNegativeButton(R.string.cancel, null);
        }

        return builder.create();
    }

}
