/*
 * Collects a phone number like RestorePhoneFragment but builds its send button through
 * ButtonFactory from a RowHolder. On each text change the digits are stored in phoneNumber, the
 * helper's selected flag is set to whether exactly eleven digits were typed, and the button is
 * re-obtained from ButtonFactory and enabled to match. The keyboard's Done, Search or Enter action
 * moves focus to the description and hides the soft keyboard. The click listener, attached once in
 * onCreateView, opens RestoreOneTimePassFragment with the digits under "PHONE_NUMBER".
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.ui.RowHolder;

import app.common.ButtonFactory;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.view.viewutil.CustomEditText;

public class RestoreSettingPhoneFragment extends MujiBaseFragment {

    public View rootView = null;
    public Button sendSmsButton;
    public RowHolder smsButtonHelper;
    public String phoneNumber = null;

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.restore_setting_phone_title));
        showBackButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.restore_setting_phone_fragment, container, false);

        // smsButtonHelper carries the button's view id and label; its selected field is rewritten
        // on every text change before the button is re-obtained.
        smsButtonHelper = new RowHolder(rootView, R.id.send_sms_button,
                getString(R.string.send_sms_button), false);


        CustomEditText editText = (CustomEditText) rootView.findViewById(R.id.phone_number_edit);
        // The overridden callbacks do not call super, so no formatting is inserted into the text
        // and the watcher serves only as a hook for afterTextChanged.
        editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips every non-digit character, e.g. "080 1111 2222" gives "08011112222".
                phoneNumber = s.toString().replaceAll("[^\\d]", "");
                EditText editText = (CustomEditText) rootView.findViewById(R.id.phone_number_edit);
                boolean enabled;
                // Both lengths must be 11, so the raw text must be exactly 11 digits; any
                // separator pushes the raw length past 11 and disables the button.
                if (editText.getText().length() == 11 && phoneNumber.length() == 11) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                // The selected flag and the enabled state are set from the same value so the
                // helper and the button stay in step.
                smsButtonHelper.selected = enabled;
                // The field is replaced by whatever createButton returns; the click listener is
                // attached only to the button obtained in onCreateView.
                sendSmsButton = ButtonFactory.createButton(smsButtonHelper);
                sendSmsButton.setEnabled(enabled);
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
                        View description = rootView.findViewById(R.id.restore_setting_phone_detail_description);
                        description.setFocusable(true);
                        description.setFocusableInTouchMode(true);
                        description.requestFocus();

                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        // HIDE KEY BORD.END
                        returnValue = true;
                    }
                    return returnValue;
                }
                return false;
            }
        });

        // SendSMS
        sendSmsButton = ButtonFactory.createButton(smsButtonHelper);
        // Starts disabled until the text watcher sees exactly 11 digits.
        sendSmsButton.setEnabled(false);
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the digits-only number, whose first three characters
                // RestoreOneTimePassFragment shows unmasked.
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
