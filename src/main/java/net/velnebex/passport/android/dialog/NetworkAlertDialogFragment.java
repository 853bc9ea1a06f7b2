/*
 * Builds a one-button network error alert whose arguments hold a request code and a result code.
 * create() stores both and sets the caller as target fragment. The OK button sends them back
 * through NetworkDialogListener, with the pressed button id and the whole argument Bundle.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.velnebex.passport.android.fi.R;

/**
 * The network error alert. Its retry button hands the request code back to the target fragment.
 */
public class NetworkAlertDialogFragment extends BaseDialogFragment {

    public interface NetworkDialogListener {
        void onDialogResult(int requestCode, int resultCode, int button, Bundle data);
    }

    public static NetworkAlertDialogFragment create(Fragment target, int requestCode, int resultCode) {
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putInt("resultCode", resultCode);
        NetworkAlertDialogFragment fragment = new NetworkAlertDialogFragment();
        fragment.setArguments(args);
        // The request code also goes to setTargetFragment, but the click handler reads both codes
        // from the arguments and not from the target.
        fragment.setTargetFragment(target, requestCode);
        return fragment;
    }

    @Override
    public String getDialogTag() {
        return "NetworkAlertDialogFragment";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.network_error)
                .setMessage(R.string.network_error_description)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // A target that does not implement NetworkDialogListener, or a missing target,
                    // hears nothing; the click still closes the dialog as AlertDialog buttons do.
                    if (getTargetFragment() instanceof NetworkDialogListener) {
                        ((NetworkDialogListener) getTargetFragment()).onDialogResult(
                                getArguments().getInt("requestCode"), getArguments().getInt("resultCode"), which, getArguments());
                    }
                })
                .create();
    }
}
