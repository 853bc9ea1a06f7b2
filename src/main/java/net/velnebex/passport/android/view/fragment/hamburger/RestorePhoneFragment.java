/*
 * Collects a phone number and opens RestoreOneTimePassFragment with it. Each text change strips
 * non-digits into phoneNumber and enables the send button only when the field holds exactly eleven
 * digits. The keyboard's Done, Search or Enter action moves focus to the description and hides the
 * soft keyboard. The send button passes the digit string under "PHONE_NUMBER", which the next
 * screen masks down to its first three characters.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.view.viewutil.CustomEditText;

public class RestorePhoneFragment extends MujiBaseFragment {
    public View rootView = null;
    public MaterialButton sendSmsButton;
    public String phoneNumber = null;

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.restore_phone_title));
        showBackButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.restore_phone_fragment, container, false);

        sendSmsButton = (MaterialButton) rootView.findViewById(R.id.send_sms_button);

        CustomEditText editText = (CustomEditText) rootView.findViewById(R.id.phone_number_edit);
        // The overridden callbacks do not call super, so the platform's formatting is not run and
        // the text stays as typed; the watcher is used only as a hook for afterTextChanged.
        editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes every non-digit character, e.g. "090-1234-5678" gives "09012345678".
                phoneNumber = s.toString().replaceAll("[^\\d]", "");
                EditText editText = (CustomEditText)rootView.findViewById(R.id.phone_number_edit);
                // Requiring both the raw text and the digit string to be 11 long means the field
                // must hold exactly 11 digits with no separators; "090-1234-5678" has raw length
                // 13 and keeps the button disabled.
                if (editText.getText().length() == 11 && phoneNumber.length() == 11) {
                    sendSmsButton.setEnabled(true);
                } else {
                    sendSmsButton.setEnabled(false);
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editTextv, int actionId, KeyEvent event) {
                // Shift+Enter returns false so the event is not consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    boolean returnValue = true;
                    if (event != null && event.isShiftPressed()) {
                        // do nothing
                        returnValue = false;
                    } else {
                        // HIDE KEY BORD.START
                        // キーボードを自動的に隠す
                        View description = rootView.findViewById(R.id.restore_phone_detail_description);
                        description.setFocusable(true);
                        description.setFocusableInTouchMode(true);
                        description.requestFocus();

                        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        // HIDE KEY BORD.END
                        returnValue = true;
                    }
                    return returnValue;
                }
                return false;
            }
        });

        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // phoneNumber is the digits-only string, so RestoreOneTimePassFragment's
                // substring(0, 3) gets the first three digits; the button is only enabled once 11
                // digits are present.
                Fragment passFragment = new RestoreOneTimePassFragment();
                Bundle bundle = new Bundle();
                bundle.putString("PHONE_NUMBER", phoneNumber);
                passFragment.setArguments(bundle);
                pushFragment(passFragment);
            }
        });



        return rootView;
    }
}
