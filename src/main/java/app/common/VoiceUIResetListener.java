/*
 * Handles the reply to a word-reset request: success shows a short toast saying the words were
 * reset, while an error code or a failure message stops the voice view's listening through
 * VoiceUIView.stopListening.
 */
package app.common;

import android.widget.Toast;

import app.api.ResponseCallback;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.viewutil.VoiceUIView;

import org.json.JSONObject;

public class VoiceUIResetListener implements ResponseCallback {
    public final VoiceUIView voiceUIView;

    @Override
    public void onSuccess(JSONObject jSONObject) {
        Toast.makeText(this.voiceUIView.getContext(), R.string.voice_ui_toast_word_reset, Toast.LENGTH_SHORT).show();
    }

    public VoiceUIResetListener(VoiceUIView voiceUIView) {
        this.voiceUIView = voiceUIView;
    }

    @Override
    public void onError(int i) {
        Integer.toString(i);
        VoiceUIView.stopListening(this.voiceUIView);
    }

    @Override
    public void onFailure(String str) {
        VoiceUIView.stopListening(this.voiceUIView);
    }

}
