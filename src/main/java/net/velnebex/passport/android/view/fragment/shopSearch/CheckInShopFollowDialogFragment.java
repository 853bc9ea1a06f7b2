/*
 * Asks a yes/no question from the check_in_follow string and forwards the answer to a
 * caller-supplied listener. onCreate reads that listener from the fragment arguments and the two
 * button handlers call it, so the arguments must hold it before the dialog is shown.
 */
package net.velnebex.passport.android.view.fragment.shopSearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import net.velnebex.passport.android.dialog.BaseDialogFragment;
import net.velnebex.passport.android.fi.R;

public class CheckInShopFollowDialogFragment extends BaseDialogFragment {
    public OnClickListener clickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.check_in_follow));
        builder.setPositiveButton(getString(R.string.positive_button_string2), this.positiveListener);
        builder.setNegativeButton(getString(R.string.negative_button_string2), this.negativeListener);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key "key_dialog_click" must map to a Parcelable that implements OnClickListener;
        // because it lives in the arguments it is read again whenever the fragment is recreated.
        this.clickListener = (OnClickListener) getArguments().getParcelable("key_dialog_click");
    }

    public DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            CheckInShopFollowDialogFragment.this.clickListener.onPositiveClick();
        }
    };
    public DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            CheckInShopFollowDialogFragment.this.clickListener.onNegativeClick();
        }
    };

    /**
     * Extends Parcelable so an implementation can be stored in the arguments Bundle.
     */
    public interface OnClickListener extends Parcelable {
        void onNegativeClick();

        void onPositiveClick();
    }
}
