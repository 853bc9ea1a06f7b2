/*
 * Delete confirmation dialog showing a message, a positive button with caller-supplied text and a
 * cancel button. Only a confirmation is reported, and only to the target fragment. Unlike the
 * sibling dialogs, the request code is copied from the arguments into a field in onCreateDialog,
 * and the click handler reads that field.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.velnebex.passport.android.fi.R;

public class FavoriteDeleteConfirmDialogFragment extends BaseDialogFragment {

    public interface OnDeleteConfirmListener {
        abstract void onDeleteConfirmed( int requestCode );
    }

    /**
     * Holds 0 until onCreateDialog copies the argument in, so the code is only valid once the
     * dialog has been built.
     */
    public int requestCode;


    public static FavoriteDeleteConfirmDialogFragment create(Fragment target, int requestCode, String message, String positiveButtonText) {

        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("message", message);
        args.putString("positive_button_text", positiveButtonText);

        FavoriteDeleteConfirmDialogFragment fragment = new FavoriteDeleteConfirmDialogFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(target, requestCode);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        requestCode = getArguments().getInt("requestCode");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getArguments().getString("message"));

        builder.setPositiveButton(getArguments().getString("positive_button_text"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A host activity that implements the listener is not notified; only the
                        // target fragment is.
                        if ( getTargetFragment() != null && getTargetFragment() instanceof OnDeleteConfirmListener ) {
                            ((OnDeleteConfirmListener)getTargetFragment()).onDeleteConfirmed(requestCode);
                        }

                    }
                });

        // Cancel dismisses without a callback.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }
}
