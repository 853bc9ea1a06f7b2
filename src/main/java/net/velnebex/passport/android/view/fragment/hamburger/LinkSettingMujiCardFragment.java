/*
 * A form for registering a card ID together with a birth date. updateSubmitEnabled enables the
 * submit button only when the ID is 12 characters long and a date has been picked. Submitting
 * calls registerCreditCard with both values. On success it stores the ID's tail and shows a dialog
 * whose button pops back to the previous screen; on error or failure it shows an alert and
 * re-enables the button. Static helpers take the fragment as a parameter and use its rootView, so
 * they must run after onCreateView.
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

public class LinkSettingMujiCardFragment extends MujiBaseFragment implements AlertDialogFragment.OnButtonClickListener, DatePickerDialog.OnDateSetListener {
    /**
     * Set in onCreateView; the static helpers and updateSubmitEnabled read views through it.
     */
    public View                         rootView        = null;
    public MaterialButton               submitButton;
    public TextView                     birthView;
    public AccountApi                   recoverySettingsClient;
    public String                       cardId;
    /**
     * Empty until a date is picked, then eight digits such as 19800101.
     */
    public String                       birthDate       = "";

    /**
     * デフォルトの生年月日
     * 1980/1/1
     */
    public int                          initialYear     = 1980;
    /**
     * DatePickerDialog months are zero-based, so 0 is January.
     */
    public int                          initialMonth    = 0;
    public int                          initialDay      = 1;
    /**
     * Created in onCreateView with the initial date above.
     */
    public DatePickerDialog birthPicker;


    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.link_setting_muji_card_title));

        showBackButton();
    }



    /**
     * Rechecks whether the submit button may be enabled after every edit.
     */
    public TextWatcher idTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitEnabled();
        }
    };

    /**
     * 逐一のキーダウン動作の監視リスナ
     */
    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        // Consumes the event only for the Done action or an Enter key-down, and not while Shift is
        // held; it then closes the keyboard.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Enter or Done押下時
            if (actionId != EditorInfo.IME_ACTION_DONE
                    && (event == null
                    || event.getAction() != KeyEvent.ACTION_DOWN
                    || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                return false;
            } else if (event != null && event.isShiftPressed()) {
                // Shift押下中の場合は何もしない
                return false;
            }
            dismissKeyboard(LinkSettingMujiCardFragment.this);
            return true;
        }
    };

    /**
     * キーボードを閉じる
     */
    public static void dismissKeyboard(LinkSettingMujiCardFragment fragment) {
        // Moves focus to the description text so that the card ID field loses focus before the
        // keyboard is hidden.
        View dummyView = fragment.rootView.findViewById(R.id.link_setting_muji_card_description);
        dummyView.setFocusable(true);
        dummyView.setFocusableInTouchMode(true);
        dummyView.requestFocus();

        InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fragment.rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * プログレスバーの表示切替
     */
    public static void setProgressVisible(LinkSettingMujiCardFragment fragment, boolean state){
        // Skipped when detached; the progress view belongs to the activity layout, not to this
        // fragment.
        if(fragment.getActivity() != null){
            fragment.getActivity().findViewById(R.id.mainProgressView).setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }



    /**
     * Static entry point for callers that hold only the fragment reference.
     */
    public static void refreshSubmitButton(LinkSettingMujiCardFragment fragment) {
        fragment.updateSubmitEnabled();
    }



    /**
     * Disables the button and shows progress until the callback runs. Success leaves the button
     * disabled, while error and failure re-enable it through updateSubmitEnabled.
     */
    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // ボタンを無効にする
            submitButton.setEnabled(false);
            // プログレスビュー表示
            setProgressVisible(LinkSettingMujiCardFragment.this, true);
            CustomEditText cardIdEdit = (CustomEditText) rootView.findViewById(R.id.link_setting_muji_card_id_edit);
            // The card ID is read at click time; the date comes from the last onDateSet.
            cardId = cardIdEdit.getText().toString();
            recoverySettingsClient = new AccountApi(getActivity());
            recoverySettingsClient.registerCreditCard(cardId, birthDate, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    setProgressVisible(LinkSettingMujiCardFragment.this, false);
                    // Keeps the characters from index 8 onward; with the 12-character ID that
                    // updateSubmitEnabled requires, that is the last 4.
                    String accountNo = cardId.substring(8);
                    recoverySettingsClient.saveCreditCard(accountNo);
                    if (getActivity() == null) return;
                    // Request code 1 routes this dialog's button to onButtonClicked, which goes
                    // back.
                    AlertDialogFragment fragment = AlertDialogFragment.createWithMessage(LinkSettingMujiCardFragment.this, 1, getString(R.string.recovery_settings_success));
                    fragment.showDialog(getFragmentManager());

                }
                @Override
                public void onError(int code) {
                    // Returns early when detached, because the alert and getString need an
                    // activity.
                    if (getActivity() == null) return;
                    setProgressVisible(LinkSettingMujiCardFragment.this, false);
                    updateSubmitEnabled();
                    showAlertWithTitle(getString(R.string.recovery_settings_error), getString(R.string.recovery_settings_error_description));
                }
                @Override
                public void onFailure(String message) {
                    if (getActivity() == null) return;
                    setProgressVisible(LinkSettingMujiCardFragment.this, false);
                    updateSubmitEnabled();
                    showAlertWithTitle(getString(R.string.recovery_settings_error), getString(R.string.recovery_settings_error_description));
                }
            });
        }
    };


    /* 情報（カード番号と誕生日）が全て入力済みか否か：確定ボタン有効化 */
    public final void updateSubmitEnabled() {
        CustomEditText cardIdEdit = (CustomEditText) rootView.findViewById(R.id.link_setting_muji_card_id_edit);
        // Length counts characters, not digits. Example: a 12-character ID with date 19800101
        // enables the button, while 11 characters or no date disables it.
        if(cardIdEdit.getText().length() == 12 && birthDate.length() > 0) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }



    @Override
    public void onButtonClicked(int requestCode, int buttonType) {
        // Only the success dialog uses code 1; any other code does nothing.
        if(requestCode == 1) {
            // 前の画面に戻る
            getFragmentManager().popBackStack();
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is not attached here and the framework adds the
        // returned view.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.link_setting_muji_card_fragment, null);
        // カードID
        CustomEditText cardIdEdit = (CustomEditText)rootView.findViewById(R.id.link_setting_muji_card_id_edit);
        cardIdEdit.addTextChangedListener(idTextWatcher);
        cardIdEdit.setOnEditorActionListener(editorActionListener);
        // DatePicker
        birthPicker = new DatePickerDialog(getActivity(), this, initialYear, initialMonth, initialDay);
        // 生年月日
        birthView = (TextView)rootView.findViewById(R.id.link_setting_muji_card_birth);
        // Closes the keyboard, performs a click on the first touchable view inside the picker,
        // then shows the dialog.
        birthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissKeyboard(LinkSettingMujiCardFragment.this);
                birthPicker.getDatePicker().getTouchables().get(0).performClick();
                birthPicker.show();
            }
        });
        // 確定ボタン
        submitButton = (MaterialButton)rootView.findViewById(R.id.link_setting_muji_card_button);
        // Stays disabled until both the ID and the date are filled in.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(submitClickListener);

        return rootView;
    }



    // 生年月日が入力されたときの処理
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // month is zero-based, hence the +1. Example: year 1980, month 0 and day 1 display
        // 1980/01/01 and store 19800101.
        String monthString = String.format(Locale.US, "%02d", month + 1);
        String dayString = String.format(Locale.US, "%02d", dayOfMonth);
        String birthDateString = String.format(Locale.US, "%d/%s/%s", year, monthString, dayString);
        birthView.setText(birthDateString);
        // "/"なしのフォーマット
        birthDate = birthDateString.replace("/","");
        // Picking a date may complete the form, so the button state is rechecked.
        updateSubmitEnabled();
    }
}
