/*
 * Shows a one-button alert for a failed barcode PIN check and hands every dismissal to a callback
 * supplied by the caller. onCreate reads that callback from the arguments under
 * "key_dialog_click", so the arguments must be set before the dialog is shown. The positive button
 * only dismisses, and onDismiss then runs the callback.
 */
package net.velnebex.passport.android.view.fragment.splash;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import net.velnebex.passport.android.fi.R;

public class CheckBarcodePinErrorDialog extends DialogFragment {

    /**
     * Parcelable so the callback can travel in the fragment's argument Bundle.
     */
    public interface OnDismissListener extends Parcelable {
        void onDismiss();
    }

    private OnDismissListener dismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dismissListener = getArguments().getParcelable("key_dialog_click");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.check_barcode_pin_error_dialog_message));
        builder.setPositiveButton(
                getString(R.string.check_barcode_pin_error_dialog_positive),
                positiveClickListener);
        return builder.create();
    }

    private DialogInterface.OnClickListener positiveClickListener =
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Holds no retry logic; dismissing goes through onDismiss below, which calls the
                // listener.
                CheckBarcodePinErrorDialog.this.dismiss();
            }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs for any way the dialog is dismissed, such as the back key, not only for the button.
        dismissListener.onDismiss();
    }

    public void showDialog(FragmentManager fragmentManager) {
        super.show(fragmentManager, "CheckBarcodePinErrorDialog");
    }

}
