/*
 * Base for balloon dialogs that show at most one instance under a fixed tag, hide their content in
 * landscape and tell the target fragment when dismissed. onConfigurationChanged casts this to
 * VoiceUIView.VoiceUITipsBalloonFragment to reach contentView, so a subclass of any other type
 * throws ClassCastException there.
 */
package net.velnebex.passport.android.dialog;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.velnebex.passport.android.view.viewutil.VoiceUIView;

abstract public class BaseBalloonDialogFragment extends DialogFragment {

    public interface OnBalloonDismissListener {
        abstract void onBalloonDismissed( int requestCode );
    }

    /**
     * Acts only while a dialog exists: portrait shows contentView, and any other orientation hides
     * it.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if ( getDialog() != null ) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ((VoiceUIView.VoiceUITipsBalloonFragment)this).contentView.setVisibility(View.VISIBLE);
            } else {
                ((VoiceUIView.VoiceUITipsBalloonFragment)this).contentView.setVisibility(View.GONE);
            }
        }
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // There is no activity fallback here; only a target fragment that implements the listener
        // is told, with the request code from the arguments.
        if ( getTargetFragment() != null && getTargetFragment() instanceof OnBalloonDismissListener ) {
            int requestCode = getArguments().getInt("requestCode");
            ((OnBalloonDismissListener)getTargetFragment()).onBalloonDismissed(requestCode);
        }
    }

    /**
     * The tag argument is ignored. Every balloon uses the same tag, so showing one while another
     * is attached does nothing.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager == null) {
            return;
        }
        Fragment prev = manager.findFragmentByTag("BaseBalloonDialogFragment");
        if (prev == null) {
            super.show(manager, "BaseBalloonDialogFragment");
        }
    }
}
