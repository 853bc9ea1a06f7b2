/*
 * Dialog click listener that takes no action for any button; onClick ignores both the dialog and
 * the button index.
 */
package app.hamburger.listeners;

import android.content.DialogInterface;

import net.velnebex.passport.android.view.fragment.hamburger.RestoreOneTimePassFragment;

public class RestoreOneTimePassDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {}

    public RestoreOneTimePassDialogListener(RestoreOneTimePassFragment restoreOneTimePassFragment) {

    }
}
