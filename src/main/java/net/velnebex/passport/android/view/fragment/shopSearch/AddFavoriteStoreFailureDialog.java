/*
 * Shows a one-button alert with the generic API failure message, built from the fragment's context
 * each time the dialog is created.
 */
package net.velnebex.passport.android.view.fragment.shopSearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.velnebex.passport.android.dialog.BaseDialogFragment;
import net.velnebex.passport.android.fi.R;

public class AddFavoriteStoreFailureDialog extends BaseDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.api_error_message_failed));
        // The empty handler still gives the dialog an OK button; AlertDialog dismisses itself
        // after any button press, so tapping it just closes the alert.
        builder.setPositiveButton(getString(R.string.positive_button_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }
}
