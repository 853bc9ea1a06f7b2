/*
 * Shared base for the app's dialogs: locks the host activity to portrait on attach and skips
 * showing a dialog when one with the same tag is already attached.
 */
package net.velnebex.passport.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class BaseDialogFragment extends DialogFragment {


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The lock stays on the activity after the dialog closes; onDismiss does not restore it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    /**
     * The passed tag is replaced by getDialogTag(). With the default, every dialog shares one tag,
     * so overriding getDialogTag lets different dialogs show together.
     */
    @Override public void show(FragmentManager manager, String tag) {

        if ( manager == null ) {
            return;
        }

        if ( manager.findFragmentByTag(getDialogTag()) == null ) {
            super.show(manager, getDialogTag());
        }

    }

    public String getDialogTag() {
        return "DialogFragment";
    }


    public void showDialog(FragmentManager manager) {
        show(manager, getDialogTag());
    }

}
