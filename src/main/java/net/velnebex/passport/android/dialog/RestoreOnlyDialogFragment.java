/*
 * Builds a dialog with a numeric ID field, a masked numeric PIN field and a hidden progress bar.
 * OK sends both texts with idType to AccountApi.updateBarcode, and a RestoreDialogCallback holding
 * this fragment receives the answer. setLoading and finishRestore are static and take the
 * fragment, so code outside the fragment can switch the loading state or close the dialog. The
 * host activity becomes the listener in onAttach, if it implements OnRestoreOnlyListener.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.api.AccountApi;
import app.net.api.IdType;
import app.restore.RestoreDialogCallback;

import net.velnebex.passport.android.fi.R;

/**
 * Restores an existing passport from its ID and PIN, without registering a new one.
 * RestoreDialogCallback handles the answer: on success the host (OnRestoreOnlyListener) is told,
 * and the dialog closes once the device token has been sent (DismissRestoreCallback).
 */
public class RestoreOnlyDialogFragment extends BaseDialogFragment {

    public interface OnRestoreOnlyListener {
        void onRestoreOnlyConfirmed();
    }

    /**
     * Set only in onAttach, and null when the host activity does not implement the interface.
     */
    public OnRestoreOnlyListener restoreListener;
    /**
     * Starts as BARCODE and goes out with every restore request.
     */
    public IdType idType = IdType.BARCODE;
    /**
     * Null until the dialog is shown, so setLoading needs onShow to have run first.
     */
    public Button restoreButton;
    public EditText idEdit;
    public EditText pinEdit;
    public ProgressBar progressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnRestoreOnlyListener) {
            restoreListener = (OnRestoreOnlyListener) context;
        }
    }

    @Override
    public String getDialogTag() {
        return "RestoreOnlyDialogFragment";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        idEdit = new EditText(getActivity());
        idEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinEdit = new EditText(getActivity());
        // The password variation hides the digits as they are typed and keeps the number keyboard.
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        progressBar = new ProgressBar(getActivity());
        progressBar.setVisibility(View.GONE);
        layout.addView(idEdit);
        layout.addView(pinEdit);
        layout.addView(progressBar);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.restore_account_title)
                .setView(layout)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The restore button is wired after show, so a tap does not dismiss the dialog before the
        // answer comes.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // getButton gives the button only once the dialog is showing, which is why it is
                // fetched here and not after create().
                restoreButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                restoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restore();
                    }
                });
            }
        });
        return dialog;
    }

    public void restore() {
        // Loading goes on before the request, so the disabled button stops a second tap from
        // sending a duplicate while the first is pending.
        setLoading(this, true);
        // Both texts are sent as typed, with no trimming or length check; empty fields go out as
        // empty strings.
        new AccountApi(getActivity()).updateBarcode(idType, idEdit.getText().toString(), pinEdit.getText().toString(),
                new RestoreDialogCallback(this));
    }

    /**
     * While loading, the progress shows and the restore button is off.
     */
    public static void setLoading(RestoreOnlyDialogFragment fragment, boolean loading) {
        fragment.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        fragment.restoreButton.setEnabled(!loading);
    }

    public static void finishRestore(RestoreOnlyDialogFragment fragment) {
        // dismissAllowingStateLoss closes the dialog even when the answer comes after the host
        // saved its state, where plain dismiss would throw IllegalStateException.
        fragment.dismissAllowingStateLoss();
    }
}
