/*
 * Alert dialog variant that adds a neutral button and reports it separately. Positive clicks go to
 * onButtonClicked with the button code, and neutral clicks go to onNeutralClicked with only the
 * request code. createFull writes the arguments and onCreateDialog reads them back. Both click
 * handlers resolve the listener the same way: target fragment first, then the host activity, and
 * nothing if neither implements NeutralButtonListener.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.velnebex.passport.android.fi.R;

public class AlertDialogNeutralButtonFragment extends BaseDialogFragment {

    public interface NeutralButtonListener {
        abstract void onButtonClicked( int requestCode, int whichButton );
        abstract void onNeutralClicked( int requestCode );
    }


    /**
     * Uses the ok string for the positive button and leaves the cancel flag off.
     */
    public static AlertDialogNeutralButtonFragment createWithMessage(Fragment target, int requestCode, String title, String message) {
        return createFull(target, requestCode, null, title, message, false);
    }


    /**
     * Stores no cancelButtonTitle argument; onCreateDialog still looks one up and falls back to
     * the cancel string.
     */
    public static AlertDialogNeutralButtonFragment createFull(Fragment target, int requestCode, String positiveButtonTitle, String title, String message,
            boolean isEnableCancelButton) {
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("positiveButtonTitle", positiveButtonTitle);
        args.putString("message", message);
        args.putBoolean("isEnableCancelButton", isEnableCancelButton);
        args.putString("title", title);

        AlertDialogNeutralButtonFragment fragment = new AlertDialogNeutralButtonFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(target, requestCode);
        return fragment;
    }



    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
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


                // The request code comes from the arguments; which is the positive button code
                // passed on unchanged.
                int requestCode = getArguments().getInt("requestCode");
                NeutralButtonListener target = null;
                if ( getTargetFragment() != null && getTargetFragment() instanceof NeutralButtonListener ) {
                    target = (NeutralButtonListener)getTargetFragment();
                } else if ( getActivity() != null && getActivity() instanceof NeutralButtonListener ) {
                    target = (NeutralButtonListener)getActivity();
                } else {
                    return;
                }
                target.onButtonClicked(requestCode, which);


            }
        });

        // Neutral label: a stored cancelButtonTitle, else the cancel string when
        // isEnableCancelButton is true, else null. For example, createWithMessage passes false, so
        // the label stays null, and an AlertDialog button without text is not shown.
        String cancelButtonTitle = null;
        cancelButtonTitle = getArguments().getString("cancelButtonTitle");
        if (  getArguments().getBoolean("isEnableCancelButton") && cancelButtonTitle == null ) {
            cancelButtonTitle = getString(R.string.cancel);
        }

        builder.setNeutralButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

                int requestCode = getArguments().getInt("requestCode");
                NeutralButtonListener target = null;
                if ( getTargetFragment() != null && getTargetFragment() instanceof NeutralButtonListener ) {
                    target = (NeutralButtonListener)getTargetFragment();
                } else if ( getActivity() != null && getActivity() instanceof NeutralButtonListener ) {
                    target = (NeutralButtonListener)getActivity();
                } else {
                    return;
                }
                // Only the request code is passed on; the neutral button's code is not.
                target.onNeutralClicked(requestCode);

            }
        });

        return builder.create();
    }

}
