/*
 * A microphone button view that records speech with the platform SpeechRecognizer, shows six red
 * bars while listening and three red dots while waiting, and sends the recognized text through
 * VoiceUiApi. State moves from Ready to Listening in toggleListening, then to Loading in
 * onVoiceRecognized; handleError, stopListening, the stop branch of toggleListening and detaching
 * while listening set it back to Ready. The constructor may send a reset text when the stored
 * last-use time is stale. onLayout resizes the button and rebuilds both animations to the laid-out
 * height. The tips balloon is shown until a dismissal writes a false first-show flag to default
 * SharedPreferences.
 */
package net.velnebex.passport.android.view.viewutil;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.BaseActivity;
import app.api.voice.VoiceUiApi;
import app.common.VoiceUIClickListener;
import app.common.VoiceUIResetListener;
import app.common.VoiceUIResponseListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.velnebex.passport.android.dialog.BaseBalloonDialogFragment;
import net.velnebex.passport.android.fi.R;

public class VoiceUIView extends LinearLayout {
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes; a stored last-use time at least this old
     * makes the constructor send the reset text.
     */
    public static final Integer RESET_INTERVAL_MS = 30 * 60 * 1000;


    /**
     * toggleListening only acts in Ready (start) and Listening (stop); in Loading or Disable a
     * click changes nothing beyond the permission check.
     */
    public enum VoiceState {
        Ready,
        Listening,
        Loading,
        Disable,
    }
    public VoiceState state;

    /**
     * Read from the view's styled attributes: true gives a full-height circular white button and
     * hides resultText; false gives a button a third of the height with the text field below it.
     */
    public Boolean rounded = false;
    public FrameLayout buttonContainer;
    public FrameLayout listeningContainer;
    public FrameLayout loadingContainer;
    public FrameLayout errorContainer;
    public AppCompatImageButton micButton;
    public TextView resultText;
    public SpeechRecognizer speechRecognizer;
    public FrameLayout.LayoutParams buttonParams;

    public BaseActivity activity;
    public GradientDrawable buttonBackground;
    public LayerDrawable layerBackground;
    /**
     * One AnimatorSet per bar or dot; onLayout cancels and clears both lists before rebuilding, so
     * no set keeps running on a removed view.
     */
    public ArrayList<AnimatorSet> listeningAnimators = new ArrayList<>();
    public ArrayList<AnimatorSet> loadingAnimators = new ArrayList<>();

    /**
     * Stays 1 until the first changed layout, so the animations built in the constructor size
     * their dp values as if one dp were one pixel.
     */
    public float density = 1;
    public int heightDp = 50;
    public Fragment parentFragment;
    public VoiceUiApi voiceHelper;
    public VoiceUITipsBalloonFragment tipsFragment = null;

    public VoiceUIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = VoiceState.Ready;
        voiceHelper = new VoiceUiApi(getContext());

        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.voice_ui_btn, this, true);
        buttonContainer = rootView.findViewById(R.id.voice_ui_btn_view);
        resultText = rootView.findViewById(R.id.voice_ui_recog_view);
        // The view must be inflated with a BaseActivity context; any other context fails this
        // cast.
        activity = (BaseActivity) getContext();
        // Initial host fragment; attachFragment replaces it.
        parentFragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VoiceUIView);
        // Index 0 of R.styleable.VoiceUIView supplies rounded, defaulting to false.
        rounded = typedArray.getBoolean(0, false);
        typedArray.recycle();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Holds the last-use time as epoch milliseconds in text; an empty value means no recorded
        // use and skips the reset check.
        String lastUseDateString = pref.getString("voiceUiLastUseDate", "");
        if (lastUseDateString == null) {
            lastUseDateString = "";
        }

        if (lastUseDateString.length() != 0) {
            // The stored text must parse as a long, or Long.valueOf throws here.
            Date lastUseDateTime = new Date(Long.valueOf(lastUseDateString));
            Date resetTime = new Date(System.currentTimeMillis() - RESET_INTERVAL_MS);
            // after() is strict, so a last use exactly thirty minutes ago also triggers the reset;
            // e.g. a use 45 minutes ago lies before resetTime (now minus 30 minutes) and sends the
            // reset text.
            if (!lastUseDateTime.after(resetTime)) {
                voiceHelper.sendVoiceText(getResources().getString(R.string.voice_ui_reset_text),
                        new VoiceUIResetListener(this));
            }
        }

        float scale = getResources().getDisplayMetrics().density;
        // A fresh LayoutParams is set first, so the MarginLayoutParams cast below has a non-null
        // value to edit.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        // 5 dp in pixels; at density 2 this gives 10 px on the bottom and right.
        final int margin = (int)(5 * scale);
        MarginLayoutParams margins = (MarginLayoutParams)getLayoutParams();
        margins.bottomMargin = margins.rightMargin = margin;
        setLayoutParams(margins);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int sizeInDp = 50;
        // 50 dp in pixels; at density 3 the button becomes a 150 px square.
        sizeInDp = (int)(sizeInDp * scale);
        buttonParams = new FrameLayout.LayoutParams(sizeInDp, sizeInDp);

        buttonBackground = new GradientDrawable();
        if (rounded) {
            // Half the side as corner radius makes a circle; only the rounded style gets a fill
            // and stroke, the other keeps an empty gradient.
            buttonBackground.setCornerRadius(sizeInDp / 2);
            buttonBackground.setColor(Color.WHITE);
            buttonBackground.setStroke((int)(1 * scale), ContextCompat.getColor(getContext(), R.color.theme300));
        }
        // A second, uncolored GradientDrawable drawn above the button background in the
        // LayerDrawable.
        GradientDrawable redColor = new GradientDrawable();
        Drawable[] array = new Drawable[2];
        array[0] = buttonBackground;
        array[1] = redColor;
        layerBackground = new LayerDrawable(array);

        micButton = new AppCompatImageButton(getContext(), null);
        micButton.setLayoutParams(buttonParams);
        micButton.setBackgroundDrawable(layerBackground);
        micButton.setImageResource(R.drawable.icon_mike);
        micButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        micButton.setAdjustViewBounds(true);
        micButton.setOnClickListener(new VoiceUIClickListener(this));

        listeningContainer = new FrameLayout(getContext());
        listeningContainer.setLayoutParams(buttonParams);
        // Built at 36 with density still 1; onLayout rebuilds them once the real height is known.
        setListeningAnimation(36);

        loadingContainer = new FrameLayout(getContext());
        loadingContainer.setLayoutParams(buttonParams);
        setLoadingAnimation(36);

        errorContainer = new FrameLayout(getContext());
        errorContainer.setLayoutParams(buttonParams);
        TextView errorText = new TextView(getContext());
        errorText.setLayoutParams(buttonParams);
        errorText.setText(getResources().getString(R.string.voice_ui_view_error));
        errorContainer.addView(errorText);

        // All three overlays start hidden so only the microphone shows; buttonContainer stacks
        // them with the microphone at the bottom and the error text on top.
        loadingContainer.setVisibility(INVISIBLE);
        listeningContainer.setVisibility(INVISIBLE);
        errorContainer.setVisibility(INVISIBLE);


        buttonContainer.addView(micButton);
        buttonContainer.addView(loadingContainer);
        buttonContainer.addView(listeningContainer);
        buttonContainer.addView(errorContainer);

        // The height equals the button side.
        LinearLayout.LayoutParams resultParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,sizeInDp);
        resultText.setLayoutParams(resultParams);
        GradientDrawable textBackground = new GradientDrawable();
        textBackground.setCornerRadius((int)(16 * scale));
        textBackground.setColor(Color.WHITE);
        textBackground.setStroke((int)(1 * scale), ContextCompat.getColor(getContext(), R.color.gray350));
        resultText.setBackground(textBackground);
        // In the rounded style the recognized text is never visible.
        if (rounded) {
            resultText.setVisibility(GONE);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // resize the button, the result text and the animations to the laid out height.
        if (changed) {
            float scale = getResources().getDisplayMetrics().density;
            density = scale;
            // Laid-out height in dp; e.g. 300 px at density 3 gives 100.
            int height = (int)((b - t) / scale);
            int square = height;
            heightDp = height;

            // A height of exactly 50 dp matches the constructor's sizes, so nothing is rebuilt.
            if (heightDp / 50f != 1) {
                // Both turn the dp height back into pixels. With 100 dp at density 3, size is 300
                // px; the non-rounded button becomes 100 px, the text 69 px high ((33 - 10) * 3)
                // with a 75 px top margin (25 * 3).
                int width = (int) (square * scale);
                int size = (int) (square * scale);
                if (rounded) {
                    buttonParams.width = width;
                    buttonParams.height = size;
                } else {
                    buttonParams.width = size / 3;
                    buttonParams.height = size / 3;
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)resultText.getLayoutParams();
                    params.height = (int)((square / 3 - 10) * density);
                    resultText.setLayoutParams(params);
                    MarginLayoutParams mparams = (MarginLayoutParams)resultText.getLayoutParams();
                    mparams.topMargin = (int)((square / 4) * density);
                    resultText.setLayoutParams(mparams);
                }
                micButton.setLayoutParams(buttonParams);
                listeningContainer.setLayoutParams(buttonParams);
                loadingContainer.setLayoutParams(buttonParams);
                buttonBackground.setCornerRadius(size / 2);

                // Side of the animation area in dp, less 14 for the 7 dp inset the animation
                // builders add; e.g. 100 dp gives 86 when rounded and 33 - 14 = 19 otherwise.
                int base = square - 14;
                if (!rounded) {
                    base = square / 3 - 14;
                }
                // Old views are removed and their sets cancelled and cleared before rebuilding;
                // the loading sets run from creation, so skipping the cancel would leave them
                // animating detached views.
                listeningContainer.removeAllViews();
                for (AnimatorSet animator : listeningAnimators) {
                    animator.cancel();
                }
                listeningAnimators.clear();
                setListeningAnimation(base);

                loadingContainer.removeAllViews();
                for (AnimatorSet animator : loadingAnimators) {
                    animator.cancel();
                }
                loadingAnimators.clear();
                setLoadingAnimation(base);
            }
        }
    }

    /**
     * Without RECORD_AUDIO nothing toggles: when no rationale is due the permission is requested
     * with request code 1, otherwise nothing happens, and a later click must retry once the grant
     * arrives.
     */
    public static void toggleListening(VoiceUIView view) {
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;

            if (!ActivityCompat.shouldShowRequestPermissionRationale(view.activity, Manifest.permission.RECORD_AUDIO)) {
                BaseActivity activity = view.activity;
                String[] permissions = {Manifest.permission.RECORD_AUDIO};
                if (activity instanceof ActivityCompat.RequestPermissionsRequestCodeValidator) {
                    activity.validateRequestPermissionsRequestCode(1);
                }
                activity.requestPermissions(permissions, 1);
            }
        }

        if (hasPermission) {
            // start listening.
            if (view.state == VoiceState.Ready) {

                // Destroys any earlier recognizer so only one instance listens at a time.
                if (view.speechRecognizer != null) {
                    view.speechRecognizer.destroy();
                }

                Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // free_form is the free-form language model; partial results turned on feed
                // onPartialResults, which updates the text while the user speaks.
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, view.getContext().getPackageName());
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                view.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(view.getContext());

                view.speechRecognizer.setRecognitionListener(view.new VoiceRecognitionListener());
                view.speechRecognizer.startListening(speechRecognizerIntent);

                // Clears the icon so only the bars show over the background, and empties the text
                // left from the last attempt.
                view.micButton.setBackground(view.layerBackground);
                view.micButton.setImageResource(0);
                view.listeningContainer.setVisibility(VISIBLE);
                view.loadingContainer.setVisibility(INVISIBLE);
                view.resultText.setText(null);

                // Set at once so a second click stops listening; onReadyForSpeech sets the same
                // value later.
                view.state = VoiceState.Listening;
            }

            // stop listening.
            else if (view.state == VoiceState.Listening) {

                // After releaseRecognizer has nulled the field this branch does nothing, and the
                // state stays as it is.
                if (view.speechRecognizer != null) {
                    view.speechRecognizer.destroy();
                    view.resetToIdle();
                    view.state = VoiceState.Ready;
                }
            }
        }
    }

    /**
     * Hides the overlays, ends the bar animations and returns to Ready; the result text is left as
     * it is.
     */
    public static void handleError(VoiceUIView voiceUIView) {
        voiceUIView.getResources().getString(R.string.voice_ui_view_error);
        voiceUIView.resetViews();
        voiceUIView.state = VoiceState.Ready;
    }

    /**
     * The flag defaults to true, so the balloon appears on each call until a dismissal stores
     * false.
     */
    public void showTips(Fragment parentFragment) {

        // show the tips message only until it has been dismissed once.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (!pref.getBoolean("voiceUiIsFirstShow", true)) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("text", getResources().getString(R.string.voice_ui_tips));
        tipsFragment = new VoiceUITipsBalloonFragment(true);
        // Not cancelable, so back presses and outside taps leave it open; only a tap on its
        // content closes it.
        tipsFragment.setCancelable(false);
        tipsFragment.setArguments(args);
        tipsFragment.setTargetFragment(parentFragment, 0);
        // Shown through the manager that holds parentFragment, with parentFragment as target.
        tipsFragment.show(parentFragment.getFragmentManager(), "BaseBalloonDialogFragment");
    }

    /**
     * Binds the view to the fragment it floats over, which then hosts the tips balloon.
     */
    public void attachFragment(Fragment fragment) {
        parentFragment = fragment;
        showTips(fragment);
    }

    /**
     * Works in any state, not just Listening; with no recognizer it returns without touching views
     * or state.
     */
    public static void stopListening(VoiceUIView voiceUIView) {

        if (voiceUIView.speechRecognizer == null) {
            return;
        }

        voiceUIView.speechRecognizer.destroy();
        voiceUIView.resetToIdle();
        voiceUIView.state = VoiceState.Ready;
    }

    /**
     * The reply text is ignored; only the overlays are reset.
     */
    public static void onResetResult(VoiceUIView view, String text) {
        view.resetViews();
    }

    /**
     * An inner class, so each callback reads and changes the enclosing view's fields;
     * toggleListening creates a new one for every session.
     */
    public class VoiceRecognitionListener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
            state = VoiceState.Listening;
        }

        @Override
        public void onBeginningOfSpeech() {

            // Bars start only once speech begins, not when listening starts, each delayed 100 ms
            // more than the one before, from 0 to 500 ms.
            for (AnimatorSet animatorSet : listeningAnimators) {
                animatorSet.start();
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || error == SpeechRecognizer.ERROR_NO_MATCH) {
            }
            // The recognizer is destroyed and nulled first, so the next start creates a fresh
            // instance.
            releaseRecognizer();
            handleError(VoiceUIView.this);
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> matches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            releaseRecognizer();

            if (matches.size() > 0) {
                // Only the first candidate is shown and sent on.
                resultText.setText(matches.get(0));
                onVoiceRecognized(matches.get(0));
            } else {
                // An empty result list is handled like a recognition error.
                handleError(VoiceUIView.this);
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            ArrayList<String> matches = partialResults
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches == null || matches.isEmpty()) {
                return;
            }
            // Shows the last partial candidate; null or empty updates leave the text unchanged.
            String text = matches.get(matches.size() - 1);
            resultText.setText(text);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }
    }

    /**
     * Restores the microphone icon, hides both overlays and ends the bar animations; state and the
     * loading sets are left to the caller.
     */
    public final void resetViews() {
        micButton.setImageResource(R.drawable.icon_mike);
        listeningContainer.setVisibility(INVISIBLE);
        loadingContainer.setVisibility(INVISIBLE);

        for (AnimatorSet animator : listeningAnimators) {
            animator.end();
        }
    }

    /**
     * Switches to Loading: shows the dots instead of the bars and sends the text, with
     * VoiceUIResponseListener receiving the reply.
     */
    protected void onVoiceRecognized(String spokenText) {
        state = VoiceState.Loading;
        micButton.setBackground(layerBackground);
        micButton.setImageResource(0);
        listeningContainer.setVisibility(INVISIBLE);
        loadingContainer.setVisibility(VISIBLE);
        voiceHelper.sendVoiceText(spokenText, new VoiceUIResponseListener(this));
    }

    /**
     * Depth-first walk that maps each fragment's root view to its fragment, including nested child
     * fragments; a fragment without a view is skipped together with its children, and a view seen
     * twice keeps the later fragment.
     */
    public static void collectFragmentViews(Collection<Fragment> frags, Map<View, Fragment> combinedFragViews) {
        if (frags == null) {
            return;
        }

        for (Fragment fragment : frags) {
            if (fragment == null || fragment.getView() == null) {
                continue;
            }

            combinedFragViews.put(fragment.getView(), fragment);

            List<Fragment> childFrags = fragment.getChildFragmentManager().getFragments();
            collectFragmentViews(childFrags, combinedFragViews);
        }
    }

    private void setListeningAnimation(int size) {
        int red = R.color.button_red;
        // With size 36: length 3, vMargin 12, hMargin (36 - 18) / 7 = 2, so six 3 by 12 dp bars
        // sit at left 9 + 5i dp (9, 14, ... 34) and top 19 dp; margin here is the bar count, 6.
        int length = size / 10;
        int vMargin = size / 3;

        int margin = 6;
        int hMargin = size - (length * margin);
        hMargin = hMargin / (margin + 1);

        for (int i = 0; i < 6; i++) {
            LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                (int)(length * density),
                (int)(length * 4 * density)
            );
            parameter.leftMargin = (int)(
                (7 + hMargin + (length * i) + (hMargin * i)) *
                density);
            parameter.topMargin = (int)((7 + vMargin) * density);

            View view = new View(getContext());
            view.setBackgroundColor(ContextCompat.getColor(getContext(), red));
            view.setLayoutParams(parameter);

            ObjectAnimator scaleAnimator = createScaleAnimator(view, "scaleY", .3f, 300);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(scaleAnimator);
            animatorSet.setStartDelay(i * 100);
            animatorSet.end();

            // Listening sets are not started here; onBeginningOfSpeech starts them.
            listeningAnimators.add(animatorSet);
            listeningContainer.addView(view);
        }
    }

    private void setLoadingAnimation(int size) {
        int red = R.color.button_red;
        // With size 36: length 7, hMargin (36 - 21) / 4 = 3, so three 7 dp dots sit at left 10 +
        // 10i dp (10, 20, 30) and top 21 dp; one rounded drawable is shared by all three.
        int length = size / 5;
        int margin = 3;
        int hMargin = size - (length * margin);
        hMargin = hMargin / (margin + 1);

        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius((int)((length / 2) * density));
        d.setColor(ContextCompat.getColor(getContext(), red));

        for (int i = 0; i < 3; i++) {
            LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                    (int)(length * density),
                    (int)(length * density)
            );
            parameter.leftMargin = (int)((7 + hMargin + (length * i) + (hMargin * i)) * density);
            parameter.topMargin = (int)((7 + (length * 2)) * density);

            View view = new View(getContext());
            view.setBackground(d);
            view.setLayoutParams(parameter);

            ObjectAnimator scaleAnimatorX = createScaleAnimator(view, "scaleX", .3f, 300);
            ObjectAnimator scaleAnimatorY = createScaleAnimator(view, "scaleY", .3f, 300);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(scaleAnimatorX).with(scaleAnimatorY);
            animatorSet.setStartDelay(i * 100);
            // Started at once although the container is hidden; they run until onLayout cancels
            // them.
            animatorSet.start();

            loadingAnimators.add(animatorSet);
            loadingContainer.addView(view);
        }
    }

    /**
     * Scales from the current value to the given one and back without end, reversing every
     * duration; e.g. 300 ms down to 0.3 and 300 ms back up.
     */
    public final ObjectAnimator createScaleAnimator(View view, String axis, Float value, Integer duration) {
        ObjectAnimator scaleAnimator =
            ObjectAnimator.ofFloat(
                view, axis,
                value
            );
        scaleAnimator.setDuration(duration);
        scaleAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);

        return scaleAnimator;
    }

    /**
     * Same steps as resetViews; callers set the state themselves.
     */
    public final void resetToIdle() {
        micButton.setImageResource(R.drawable.icon_mike);
        listeningContainer.setVisibility(INVISIBLE);
        loadingContainer.setVisibility(INVISIBLE);

        for (AnimatorSet animator : listeningAnimators) {
            animator.end();
        }
    }

    /**
     * Nulling the field lets stopListening and the stop branch of toggleListening see that no
     * recognizer remains.
     */
    private void releaseRecognizer() {
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    /**
     * Always frees the recognizer; only Listening is reset to Ready, so a Loading state survives
     * detachment.
     */
    @Override
    protected void onDetachedFromWindow() {
        releaseRecognizer();
        if (state == VoiceState.Listening) {
            resetToIdle();
            state = VoiceState.Ready;
        }
        super.onDetachedFromWindow();
    }

    /**
     * A fragment recreated through the no-argument constructor keeps persistShown false, so its
     * dismissal writes no flag.
     */
    public static class VoiceUITipsBalloonFragment extends BaseBalloonDialogFragment {
        public View contentView;
        public Boolean persistShown = false;
        public VoiceUITipsBalloonFragment() {
        }

        public VoiceUITipsBalloonFragment(Boolean shown) {
            persistShown = shown;
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            contentView = getActivity().getLayoutInflater().inflate(R.layout.voice_ui_balloon, null);
            TextView text = contentView.findViewById(R.id.voiceUiBalBase);
            text.setText(R.string.voice_ui_tips);
            contentView.setOnClickListener(dismissListener);
            dialog.setContentView(contentView);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Clears the dim flag and, with the transparent background, leaves only the balloon
            // layout over the screen at full width.
            dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            return dialog;
        }

        /**
         * Writes the flag with commit, which saves before dismissing, so the balloon stays hidden
         * on the next showTips.
         */
        public OnClickListener dismissListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (persistShown) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("voiceUiIsFirstShow", false);
                    edit.commit();
                }

                dismiss();
            }
        };
    }
}
