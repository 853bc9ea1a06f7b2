/*
 * Shows the app's version name, read from PackageManager, on the version settings screen and sets
 * that screen's action bar title.
 */
package net.velnebex.passport.android.fragment.other;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

public class VersionFragment extends MujiBaseFragment {

	@Override
	public void onPortraitReady() {
		hideActionBar();
		setActionBarTitle(getString(R.string.version_information_title));
		showBackButton();
	}

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {
        // Inflated without a parent; the container argument passed in is not used.
        View aContentView = getActivity().getLayoutInflater().inflate(R.layout.settings_version, null);

        // app version
        TextView app_version = (TextView) aContentView.findViewById(R.id.app_version);

        try {
            // GET_ACTIVITIES also loads the activity list, though only versionName is read. If the
            // lookup fails, the text view keeps its layout text.
            PackageInfo p = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES);
            app_version.setText(getString(R.string.settings_version, p.versionName));
        } catch (PackageManager.NameNotFoundException e1) {
            // 取得できない場合はバージョンを表示しない
        }

        return aContentView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
