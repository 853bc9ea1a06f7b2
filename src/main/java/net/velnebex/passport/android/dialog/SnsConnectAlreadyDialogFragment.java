/*
 * Shows a fixed message with a help button and an OK button. Each button reports the request code
 * that newInstance stored in the arguments, to whichever listener getListener finds at click time.
 * The request code is also set on the target fragment link.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.velnebex.passport.android.fi.R;

/**
 * "This account is already linked to another passport". The help button reports onHelpRequested,
 * the close button onCloseRequested, both with the request code the dialog was made with. The
 * target fragment gets them if it implements SnsConnectAlreadyListener, else the host activity.
 */
public class SnsConnectAlreadyDialogFragment extends BaseDialogFragment {

    public interface SnsConnectAlreadyListener {
        void onCloseRequested(int requestCode);

        void onHelpRequested(int requestCode);
    }

    public static SnsConnectAlreadyDialogFragment newInstance(Fragment target, int requestCode) {
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);

        SnsConnectAlreadyDialogFragment fragment = new SnsConnectAlreadyDialogFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(target, requestCode);
        return fragment;
    }

    @Override
    public String getDialogTag() {
        return "SnsConnectAlreadyDialogFragment";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once when the dialog is built and captured by both click handlers, so a rebuilt
        // dialog reads it again from the restored arguments.
        final int requestCode = getArguments().getInt("requestCode");
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.settings_connect_already)
                .setPositiveButton(R.string.settings_connect_already_show_help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SnsConnectAlreadyListener listener = getListener();
                        if (listener != null) {
                            listener.onHelpRequested(requestCode);
                        }
                    }
                })
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SnsConnectAlreadyListener listener = getListener();
                        if (listener != null) {
                            listener.onCloseRequested(requestCode);
                        }
                    }
                })
                .create();
    }

    public SnsConnectAlreadyListener getListener() {
        // The target fragment comes first, then the activity; null when neither implements the
        // interface, and the click then only closes the dialog.
        if (getTargetFragment() instanceof SnsConnectAlreadyListener) {
            return (SnsConnectAlreadyListener) getTargetFragment();
        } else if (getActivity() instanceof SnsConnectAlreadyListener) {
            return (SnsConnectAlreadyListener) getActivity();
        }
        return null;
    }
}
