/*
 * Shows a menu with two buttons, and each one pushes a new fragment onto the navigation stack: one
 * opens the recovery settings screen and the other opens the account restore screen.
 * onPortraitReady sets up the action bar, and onCreateView wires the buttons.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.fragment.other.RestoreIDFragment;

public class AccountRecoveryFragment extends MujiBaseFragment {

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.account_recovery_title));

        showBackButton();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        final View rootView = layoutInflater.inflate(R.layout.sidemenu_account_recovery_fragment, viewGroup, false);

        // アカウント引き継ぎ設定
        Button _settingsButton = rootView.findViewById(R.id.account_recovery_settings_button);
        _settingsButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh fragment instance is created on every click, so nothing carries over
                // between visits.
                pushFragment(new RecoverySettingsFragment());
            }
        });

        // アカウント移行
        Button _restoreButton = rootView.findViewById(R.id.restore_account_button);
        _restoreButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushFragment(new RestoreIDFragment());
            }
        });

        return rootView;
    }
}
