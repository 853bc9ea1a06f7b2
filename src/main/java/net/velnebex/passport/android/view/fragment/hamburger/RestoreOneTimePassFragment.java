/*
 * Shows the one-time pass entry screen that RestorePhoneFragment and RestoreSettingPhoneFragment
 * open, with the phone number from the "PHONE_NUMBER" argument masked in its description. onCreate
 * reads the countdown length and tick from string resources, and onCreateView then starts a
 * CountDownTimer that shows the remaining seconds and enables the resend control when it ends. The
 * send button stays disabled until at least eight characters are typed; a tap then shows a dialog
 * whose OK is handled by RestoreOneTimePassDialogListener. onDestroyView cancels the timer started
 * in onCreateView.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;

import app.hamburger.listeners.RestoreOneTimePassDialogListener;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.view.viewutil.CustomEditText;

public class RestoreOneTimePassFragment extends MujiBaseFragment {
    public View rootView = null;
    public String oneTimePass = null;
    public Button sendPassButton;
    public TextView resendSmsButton;
    public long limitTime;
    public long limitInterval;
    public TextView limitTimerView;
    public CountDownTimer countDownTimer;

    /**
     * Makes the description view focusable and gives it focus so the edit text loses it, then
     * hides the soft keyboard using the root view's window token; needs onCreateView to have set
     * rootView and the fragment to be attached to an activity.
     */
    public static void hideKeyboard(RestoreOneTimePassFragment fragment) {
        View description = fragment.rootView.findViewById(R.id.restore_one_time_pass_detail_description);
        description.setFocusable(true);
        description.setFocusableInTouchMode(true);
        description.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager)
                fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                fragment.rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.one_time_pass_title));
        showBackButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are parsed from string resources, so a non-numeric resource throws
        // NumberFormatException here; they must be set before onCreateView, which passes them to
        // the CountDownTimer as milliseconds.
        limitTime = Long.parseLong(getString(R.string.one_time_pass_limit_time));
        limitInterval = Long.parseLong(getString(R.string.one_time_pass_limit_interval));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.restore_one_time_pass_fragment, container, false);

        // Keeps the first three characters and appends a fixed mask, e.g. "09012345678" becomes
        // "090-****-****"; substring throws if the argument is missing or shorter than three
        // characters.
        String phoneNumber = getArguments().getString("PHONE_NUMBER").substring(0, 3) + "-****-****";
        TextView descriptionView =
                (TextView)rootView.findViewById(R.id.restore_one_time_pass_detail_description);
        descriptionView.setText(
                new StringBuilder()
                        .append(phoneNumber)
                        .append(getString(R.string.restore_one_time_pass_detail_description)).toString());


        sendPassButton =
                (MaterialButton)rootView.findViewById(R.id.send_one_time_pass_button);
        sendPassButton.setEnabled(false);


        CustomEditText editText = (CustomEditText) rootView.findViewById(R.id.one_time_pass_edit);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // oneTimePass holds the latest text; the send button turns on at eight or more
                // characters with no upper bound, so seven characters leave it disabled and eight
                // or twenty enable it.
                oneTimePass = s.toString();
                EditText editText =
                        (CustomEditText) rootView.findViewById(R.id.one_time_pass_edit);
                if (editText.getText().length() >= 8 && oneTimePass.length() >= 8) {
                    sendPassButton.setEnabled(true);
                } else {
                    sendPassButton.setEnabled(false);
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editTextv, int actionId, KeyEvent event) {
                // A hardware Enter key-down is handled the same way as IME_ACTION_DONE.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null
                                && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Shift+Enter returns false so the event is not consumed; any other matching
                    // action hides the keyboard and consumes it.
                    boolean returnValue = true;
                    if (event != null && event.isShiftPressed()) {
                        returnValue = false;
                    } else {
                        hideKeyboard(RestoreOneTimePassFragment.this);
                        returnValue = true;
                    }
                    return returnValue;
                }
                return false;
            }
        });

        sendPassButton.setEnabled(false);
        sendPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    hideKeyboard(RestoreOneTimePassFragment.this);


                // The success message is shown on every tap without any check beyond the
                // eight-character gate; what happens after OK is left to
                // RestoreOneTimePassDialogListener, which receives this fragment.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.send_pass_result_success));
                builder.setPositiveButton("OK", new RestoreOneTimePassDialogListener(RestoreOneTimePassFragment.this));
                builder.show();


            }
        });




        resendSmsButton = (TextView) rootView.findViewById(R.id.resend_sms_button);
        // Stays disabled until the countdown's onFinish enables it and recolours it; a tap only
        // hides the keyboard and shows a toast.
        resendSmsButton.setEnabled(false);
        resendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(RestoreOneTimePassFragment.this);
                Toast.makeText(v.getContext(), "SMSを再送信しました。", Toast.LENGTH_SHORT).show();
            }
        });


        limitTimerView = (TextView) rootView.findViewById(R.id.one_time_pass_limit_timer);

        // Counts down limitTime milliseconds and ticks every limitInterval; integer division
        // truncates, so 59999 ms left shows "59". The timer starts on each view creation, so
        // recreating the view restarts the full period.
        countDownTimer = new CountDownTimer(limitTime, limitInterval) {
            public void onTick(long millisUntilFinished) {
                long remainingTime = millisUntilFinished / 1000;
                limitTimerView.setText(String.valueOf(remainingTime));
            }

            public void onFinish() {
                // Sets "0" explicitly because CountDownTimer does not guarantee a final tick at
                // zero, so the last tick may leave a higher number on screen.
                limitTimerView.setText("0");

                // 再送信ボタンを有効化
                resendSmsButton.setEnabled(true);
                // getResources needs the fragment to be attached, which the cancel in
                // onDestroyView helps ensure by stopping the timer with the view.
                resendSmsButton.setTextColor(getResources().getColor(R.color.lightblue500));
            }
        }.start();


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // タイマーをキャンセルしてリソースを解放
        countDownTimer.cancel();
    }


}
