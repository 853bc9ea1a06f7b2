/*
 * Completion notice that shows a message with an ok button. It reports to OnEditCompleteListener
 * whenever the dialog goes away, whatever closed it. The ok button only calls dismiss; the
 * callback comes from onDismiss, which looks for a target fragment first and then the host
 * activity.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.velnebex.passport.android.fi.R;

public class FavoriteEditCompleteDialogFragment extends BaseDialogFragment {

    public interface OnEditCompleteListener {
        abstract void onEditCompleted( int requestCode );
    }


    public static FavoriteEditCompleteDialogFragment create(Fragment target, int requestCode, String message) {

        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("message", message);

        FavoriteEditCompleteDialogFragment fragment = new FavoriteEditCompleteDialogFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(target, requestCode);

        return fragment;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getArguments().getString("message"));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// dismiss() leads to onDismiss, which sends the callback; the button itself
				// notifies no one.
				dismiss();
			}
		});
		
        return builder.create();
    }




    /**
     * Runs on every dismissal, including ok, back press or a touch outside. onEditCompleted
     * therefore fires whenever the dialog closes, not only on ok.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        int requestCode = getArguments().getInt("requestCode");
        OnEditCompleteListener target = null;
        if ( getTargetFragment() != null && getTargetFragment() instanceof OnEditCompleteListener ) {
            target = (OnEditCompleteListener)getTargetFragment();
        } else if ( getActivity() != null && getActivity() instanceof OnEditCompleteListener ) {
            target = (OnEditCompleteListener)getActivity();
        } else {
            return;
        }

        target.onEditCompleted(requestCode);
    }
}
