/*
 * Form for entering a twelve-character card id and a birth date, then sending them through
 * AccountApi.registerCreditCard. Typing in the id field and picking a date both run
 * updateSubmitEnabled, which enables submit only for a 12-character id and a chosen date. On
 * submit, the activity's progress view is shown and the button is disabled until the callback
 * runs. On success the characters from index 8 onward are saved with saveCreditCard and a dialog
 * with request code 1 is shown, whose button press pops the back stack through onButtonClicked. On
 * failure or error the button state is recomputed and an error alert is shown.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.api.AccountApi;
import app.api.ResponseCallback;

import java.util.Locale;

import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.view.viewutil.CustomEditText;

import org.json.JSONObject;

public class RestoreSettingMujiCardFragment extends MujiBaseFragment implements DatePickerDialog.OnDateSetListener,
    AlertDialogFragment.OnButtonClickListener {
    // UI
    public View rootView = null;
    public TextView birthView;
    public MaterialButton submitButton;


    // Derived UI
    public DatePickerDialog datePickerDialog;

    //　rest client
    public AccountApi accountApi;

    // User input
    public String muJiCardId;
    /**
     * Stays empty until a date is picked in onDateSet; updateSubmitEnabled treats an empty string
     * as no date chosen.
     */
    public String birthDate = "";

    /**
     * Initial date for the picker: year 1980, month 0 (DatePickerDialog months are zero-based, so
     * January), day 1.
     */
    public int birthYear = 1980;
    public int birthMonth = 0;
    public int birthDay = 1;

    /**
     * Moves focus to the description view, then hides the soft keyboard with the root view's
     * window token; needs rootView set and an attached activity.
     */
    public static void hideKeyboard(RestoreSettingMujiCardFragment fragment) {
        View description = fragment.rootView.findViewById(R.id.setting_muji_card_description);
        description.setFocusable(true);
        description.setFocusableInTouchMode(true);
        description.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(fragment.rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Delegates to updateSubmitEnabled, so the id watcher recomputes the submit state on every
     * edit.
     */
    public static void onIdEdited(RestoreSettingMujiCardFragment fragment) {
        fragment.updateSubmitEnabled();
    }

    /**
     * Returns without effect when the fragment is detached, since the progress view belongs to the
     * activity; GONE removes it from layout rather than only hiding it.
     */
    public static void setProgressVisible(RestoreSettingMujiCardFragment fragment, boolean value) {
        if (fragment.getActivity() == null) return;
        fragment.getActivity().findViewById(R.id.mainProgressView)
                .setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * タイトルとアクションバーを設定します。
     */
    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.restore_setting_muji_card_title));

        showBackButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = getActivity().getLayoutInflater().inflate(R.layout.restore_setting_muji_card_fragment, null);
        CustomEditText idView = (CustomEditText) rootView.findViewById(R.id.setting_muji_card_id_edit);
        idView.addTextChangedListener(idTextWatcher);
        idView.setOnEditorActionListener(editorActionListener);

        // Date Picker
        final DatePickerDialog.OnDateSetListener datePickerListener = this;
        // The dialog is created once per view, so later shows keep the last date the user picked
        // rather than resetting to the initial fields.
        datePickerDialog = new DatePickerDialog(getActivity(), datePickerListener, birthYear, birthMonth, birthDay);
        birthView = (TextView) rootView.findViewById(R.id.setting_muji_card_birth);
        birthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(RestoreSettingMujiCardFragment.this);
                // Clicks the first touchable child of the date picker before showing the dialog;
                // which control that is depends on the picker's own layout.
                datePickerDialog.getDatePicker().getTouchables().get(0).performClick();
                datePickerDialog.show();
            }
        });

        // submit
        final View.OnClickListener buttonClickListener = submitClickListener;
        submitButton = (MaterialButton) rootView.findViewById(R.id.setting_muji_card_button);
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(buttonClickListener);

        return rootView;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so 1 is added: year 1985, month 2, day 7 shows "1985/03/07"
        // and stores "19850307"; Locale.US keeps the digits ASCII.
        String formattedDate = String.format(Locale.US, "%d/%02d/%02d", year, monthOfYear + 1, dayOfMonth);
        birthView.setText(formattedDate);
        birthDate = formattedDate.replace("/", "");
        updateSubmitEnabled();
    }

    public TextWatcher idTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            RestoreSettingMujiCardFragment.onIdEdited(RestoreSettingMujiCardFragment.this);
        }
    };

    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView editTextView, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null
                            && event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                // Shift+Enter returns false so the event is not consumed; other Done or Enter
                // actions hide the keyboard and consume it.
                boolean returnValue = true;
                if (event != null && event.isShiftPressed()) {
                    // do nothing
                    returnValue = false;
                } else {
                    // HIDE KEY BORD.START
                    // キーボードを自動的に隠す
                    hideKeyboard(RestoreSettingMujiCardFragment.this);
                    // HIDE KEY BORD.END
                    returnValue = true;
                }
                return returnValue;
            }
            return false;
        }
    };

    public final void updateSubmitEnabled() {
        EditText editText = (CustomEditText) rootView.findViewById(R.id.setting_muji_card_id_edit);
        // The id must be exactly 12 characters, e.g. 11 or 13 keep submit disabled, and a date
        // must have been chosen.
        if (editText.getText().length() == 12 && birthDate.length() > 0) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Disabling first means a second tap cannot start another request while this one runs;
            // the failure and error callbacks re-enable it through updateSubmitEnabled.
            submitButton.setEnabled(false);
            setProgressVisible(RestoreSettingMujiCardFragment.this, true);
            EditText editText = (CustomEditText) rootView.findViewById(R.id.setting_muji_card_id_edit);
            muJiCardId = editText.getText().toString();

            // A new client is made on each submit and kept in the field so the success callback
            // can call saveCreditCard on the same instance.
            accountApi = new AccountApi(getActivity());

            accountApi.registerCreditCard(muJiCardId, birthDate, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    RestoreSettingMujiCardFragment.setProgressVisible(RestoreSettingMujiCardFragment.this, false);
                    // For a 12-character id this keeps the last four characters, e.g.
                    // "123456789012" gives "9012"; it runs before the detach check, so the value
                    // is saved even if the fragment has left its activity.
                    String numbers = muJiCardId.substring(8);
                    accountApi.saveCreditCard(numbers);
                    if (getActivity() == null) return;

                    String message = getString(R.string.recovery_settings_success);
                    AlertDialogFragment fragment = AlertDialogFragment.createWithMessage(
                            RestoreSettingMujiCardFragment.this, 1, message);
                    fragment.showDialog(getFragmentManager());
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (getActivity() == null) return;
                    RestoreSettingMujiCardFragment.setProgressVisible(RestoreSettingMujiCardFragment.this, false);
                    // Restores the submit button from the current input rather than
                    // unconditionally, so an id edited meanwhile is respected.
                    updateSubmitEnabled();
                    showAlertWithTitle(getString(R.string.recovery_settings_error),
                            getString(R.string.recovery_settings_error_description));
                }

                @Override
                public void onError(int errorCode) {
                    if (getActivity() == null) return;
                    RestoreSettingMujiCardFragment.setProgressVisible(RestoreSettingMujiCardFragment.this, false);
                    updateSubmitEnabled();
                    showAlertWithTitle(getString(R.string.recovery_settings_error),
                            getString(R.string.recovery_settings_error_description));
                }
            });
        }
    };

    @Override
    public void onButtonClicked(int requestCode, int which) {
        // Only the success dialog's code 1 pops the back stack, whichever dialog button was
        // pressed; other codes are ignored.
        if (requestCode == 1) {
            getFragmentManager().popBackStack();
        }
    }
}
