/*
 * Click listener that toggles listening on the VoiceUIView given at construction, through the
 * static VoiceUIView.toggleListening; which view was clicked is ignored.
 */
package app.common;

import android.view.View;

import net.velnebex.passport.android.view.viewutil.VoiceUIView;

/**
 * 音声UIのクリックリスナーです
 */
public class VoiceUIClickListener implements View.OnClickListener {

    public final VoiceUIView voiceUIView;

    public VoiceUIClickListener(VoiceUIView aVoiceUIView) {
        voiceUIView = aVoiceUIView;
    }

    @Override
    public void onClick(View v) {
        VoiceUIView.toggleListening(voiceUIView);
    }
}
