/*
 * Shows the version message with one button. A click first reports request id 0 and the button id
 * to the activity as an AlertDialogFragment.OnButtonClickListener, then calls onAlertDismissed if
 * the activity implements OnVersionUpListener. onVersionUpDismissed comes with every dismissal.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.velnebex.passport.android.fi.R;

/**
 * Tells the user that this version may no longer be used. The button goes to the host activity as
 * an AlertDialogFragment.OnButtonClickListener click (MainActivity opens the update page).
 */
public class VersionUpDialogFragment extends BaseDialogFragment {

    public interface OnVersionUpListener {
        void onAlertDismissed();

        void onVersionUpDismissed();
    }

    @Override
    public String getDialogTag() {
        return "VersionUpDialogFragment";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.version_up_message);
        builder.setPositiveButton(R.string.version_up_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() instanceof AlertDialogFragment.OnButtonClickListener) {
                    ((AlertDialogFragment.OnButtonClickListener) getActivity()).onButtonClicked(0, which);
                }
                if (getActivity() instanceof OnVersionUpListener) {
                    ((OnVersionUpListener) getActivity()).onAlertDismissed();
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // On a button press this runs after both click callbacks; on any other dismissal it runs
        // alone, so the activity learns of each close.
        if (getActivity() instanceof OnVersionUpListener) {
            ((OnVersionUpListener) getActivity()).onVersionUpDismissed();
        }
    }
}
