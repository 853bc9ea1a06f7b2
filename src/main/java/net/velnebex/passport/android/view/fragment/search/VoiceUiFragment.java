/*
 * Hosts the voice UI screen. On both resume and portrait-ready it hides the action bar, sets the
 * voice title and shows the back button. The info button builds a non-cancelable tips balloon,
 * passes the tips text under the "text" key, and shows it through the fragment manager of
 * voiceUiView.parentFragment.
 */
package net.velnebex.passport.android.view.fragment.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.view.viewutil.VoiceUIView;

/**
 * It is a basic class for show voice ui.
 */
public class VoiceUiFragment extends MujiBaseFragment {

    /**
     * Assigned in onCreateView; the info-button handler reads its parentFragment and stores the
     * balloon in its tipsFragment field.
     */
    public VoiceUIView voiceUiView;
    public FloatingActionButton infoButton;

    @Override
    public void onResume() {
        super.onResume();
        hideActionBar();
        setActionBarTitle(getString(R.string.voice_ui_view_title));
        showBackButton();
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.voice_ui_view_title));
        showBackButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_voice_ui, container, false);
        this.voiceUiView = rootView.findViewById(R.id.voice_ui_view);
        this.infoButton = rootView.findViewById(R.id.voice_ui_info_button);
        this.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show the tips balloon of the voice UI
                Bundle bundle = new Bundle();
                bundle.putString("text", voiceUiView.getResources().getString(R.string.voice_ui_tips));
                // Each tap creates a new balloon and overwrites the one previously stored in
                // tipsFragment.
                voiceUiView.tipsFragment = new VoiceUIView.VoiceUITipsBalloonFragment(Boolean.FALSE);
                voiceUiView.tipsFragment.setCancelable(false);
                voiceUiView.tipsFragment.setArguments(bundle);
                // The balloon targets voiceUiView.parentFragment with request code 0, and is shown
                // through that fragment's manager under the "BaseBalloonDialogFragment" tag.
                voiceUiView.tipsFragment.setTargetFragment(voiceUiView.parentFragment, 0);
                voiceUiView.tipsFragment.show(voiceUiView.parentFragment.getFragmentManager(), "BaseBalloonDialogFragment");
            }
        });
        return rootView;
    }
}
