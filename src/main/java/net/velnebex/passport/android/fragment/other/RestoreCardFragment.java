/*
 * Restores a card from a 12-character card ID and a birth date chosen in a DatePickerDialog. The
 * submit button is enabled only while both inputs are valid, and refreshSubmitButton rechecks this
 * after each edit or date change. Submitting calls AccountApi.updateBarcode and maps the error
 * status to a message. On success it stores the returned barcode number and auth salt under the
 * keys LoginFragment reads, then clears the cache and some stored list data. It then registers for
 * push messages and shows a success dialog whose button finishes the activity.
 */
package net.velnebex.passport.android.fragment.other;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import app.api.AccountApi;
import app.api.ResponseCallback;
import app.net.api.IdType;
import app.util.IdentityTracker;

import java.util.Locale;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.view.viewutil.CustomEditText;

import org.json.JSONObject;

public class RestoreCardFragment extends MujiBaseFragment implements AlertDialogFragment.OnButtonClickListener,
        DatePickerDialog.OnDateSetListener {

    public View rootView = null;
    public TextView birthView;
    public MaterialButton submitButton;

    /**
     * Created anew on each submit and kept in the field so that onSuccess can call clearCache on
     * the same instance.
     */
    public AccountApi cardRestorer;
    public DatePickerDialog birthDatePicker;

    public String birthDate = "";

    /**
     * Initial picker position: month 0 is January, because DatePickerDialog months are zero-based.
     */
    public int initialYear = 1980;
    public int initialMonth = 0;
    public int initialDay = 1;

    /**
     * Focus moves to the description view so that the card ID field loses it, and then the soft
     * keyboard is hidden for the root view's window. This needs the fragment to be attached and
     * rootView to be built.
     */
    public static void hideKeyboard(RestoreCardFragment fragment) {
        View view = fragment.rootView.findViewById(R.id.restore_muji_card_description);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        InputMethodManager immService = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        immService.hideSoftInputFromWindow(fragment.rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Toggles the activity-level mainProgressView and does nothing once the fragment is detached.
     */
    public static void setProgressVisible(RestoreCardFragment fragment, boolean visible) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().findViewById(R.id.mainProgressView).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.restore_muji_card_title));
        showBackButton();
    }

    /**
     * The success dialog is created with this fragment as its listener, so any of its buttons ends
     * the activity.
     */
    @Override
    public void onButtonClicked(int buttonId, int requestCode) {
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = getActivity().getLayoutInflater().inflate(R.layout.settings_restore_card, null);

        // カードIDの入力
        EditText cardIdEditText = (CustomEditText) rootView.findViewById(R.id.restore_muji_card_id_edit);
        // Each text change rechecks whether submit may be enabled.
        cardIdEditText.addTextChangedListener(cardIdWatcher);
        cardIdEditText.setOnEditorActionListener(editorActionListener);

        // 生年月日の入力
        birthDatePicker = new DatePickerDialog(getActivity(), this, initialYear, initialMonth, initialDay);
        birthView = (TextView) rootView.findViewById(R.id.restore_muji_card_birth);
        birthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(RestoreCardFragment.this);
                birthDatePicker.getDatePicker().getTouchables().get(0).performClick();
                birthDatePicker.show();
            }
        });

        // ボタン
        submitButton = (MaterialButton) rootView.findViewById(R.id.restore_muji_card_button);
        // Disabled until the card ID has 12 characters and a date has been picked.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(submitClickListener);

        return rootView;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month index is shifted by one and zero-padded. For year Y, month index 2 and day 7,
        // the label reads Y/03/07 and birthDate becomes Y0307.
        String text = String.format(Locale.US, "%d/%02d/%02d", year, month + 1, day);
        birthView.setText(text);
        birthDate = text.replace("/", "");
        refreshSubmitButton();
    }

    public static void onCardIdChanged(RestoreCardFragment fragment) {
        fragment.refreshSubmitButton();
    }

    /**
     * Exactly 12 characters are required, so 11 or 13 keep the button disabled, as does an
     * unpicked date.
     */
    public final void refreshSubmitButton() {
        CustomEditText cardIdEditText = (CustomEditText) rootView.findViewById(R.id.restore_muji_card_id_edit);
        submitButton.setEnabled(cardIdEditText.getText().length() == 12 && birthDate.length() > 0);
    }

    public TextWatcher cardIdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            onCardIdChanged(RestoreCardFragment.this);
        }
    };

    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Either the Done action, or Enter pressed down without Shift, hides the keyboard and
            // consumes the event. A null event counts as not shifted.
            if (((actionId == EditorInfo.IME_ACTION_DONE) ||
                    (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) &&
                            ((event == null) || !event.isShiftPressed())) {
                hideKeyboard(RestoreCardFragment.this);
                return true;
            }
            return false;
        }
    };

    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Disabling first keeps a second tap from sending another request while this one is
            // pending.
            submitButton.setEnabled(false);

            setProgressVisible(RestoreCardFragment.this, true);
            EditText editText = (CustomEditText) rootView.findViewById(R.id.restore_muji_card_id_edit);

            cardRestorer = new AccountApi(getActivity());
            // The card ID is sent as typed, with IdType.CARD and the slash-free birth date.
            cardRestorer.updateBarcode(IdType.CARD, birthDate, editText.getText().toString(),
                    new ResponseCallback() {
                        @Override
                        public void onError(int status) {
                            if (getActivity() == null) return;
                            setProgressVisible(RestoreCardFragment.this, false);
                            refreshSubmitButton();

                            String title;
                            String description;
                            // Statuses 201 to 203 report a failed card, 205 a relation problem,
                            // and any other status, 204 included, the generic restore error.
                            if ((status == 201) || (status == 202) || (status == 203)) {
                                title = getString(R.string.restore_failed_card_error);
                                description = getString(R.string.restore_failed_card_error_description);
                            } else if (status == 205) {
                                title = getString(R.string.restore_relation_card_error);
                                description = getString(R.string.restore_relation_card_error_description);
                            } else {
                                title = getString(R.string.restore_error);
                                description = getString(R.string.restore_error_description);
                            }
                            AlertDialogFragment dialog = AlertDialogFragment.createWithTitleAndMessage(title, description);
                            dialog.showDialog(getFragmentManager());
                        }

                        @Override
                        public void onFailure(String error) {
                            if (getActivity() == null) return;
                            setProgressVisible(RestoreCardFragment.this, false);
                            refreshSubmitButton();
                            showAlertWithTitle(getString(R.string.restore_error),
                                    getString(R.string.restore_error_description));
                        }

                        @Override
                        public void onSuccess(JSONObject result) {
                            if (getActivity() == null) return;
                            // A missing JSON key throws and skips the rest of this block. If
                            // "app_auth_salt" is absent, barcodeNo is already committed but
                            // app_auth_key is not. The restore error is then shown and the rest of
                            // onSuccess is skipped.
                            try {
                                // Cookie削除、バーコード番号追加、認証情報保存
                                refreshAfterRestore(RestoreCardFragment.this);

                                // The barcode is committed before the salt is read, which is why a
                                // missing salt can leave only the barcode stored.
                                FragmentActivity activity = getActivity();
                                String barcodeNo = result.getString("barcodeNo");
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                editor.putString("barcodeNo", barcodeNo);
                                editor.commit();

                                activity = getActivity();
                                // The salt is stored under app_auth_key, the key LoginFragment
                                // reads and hashes with a timestamp for its login POST.
                                String authKeySalt = result.getString("app_auth_salt");
                                editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                editor.putString("app_auth_key", authKeySalt);
                                editor.commit();

                                // Passing null to putString removes the key. The key has the same
                                // name that LoginFragment uses for its last auto-login date.
                                editor = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext).edit();
                                editor.putString("last_date_auto_login", null);
                                editor.commit();

                                Context context = getContext();
                                IdentityTracker identityTracker = new IdentityTracker(context);
                                // The barcode is read back from preferences, so the tracker gets
                                // the committed value; an empty value is passed as an empty
                                // string.
                                String barcode = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("barcodeNo",
                                        "");
                                if ((barcode == null) || barcode.equals("")) {
                                    barcode = "";
                                }
                                identityTracker.syncVisitorId(barcode);

                            } catch (Exception e) {
                                // Any exception in the block, not only a missing key, hides the
                                // progress view, rechecks the button and shows the generic error.
                                setProgressVisible(RestoreCardFragment.this, false);
                                refreshSubmitButton();
                                showAlertWithTitle(getString(R.string.restore_error),
                                        getString(R.string.restore_error_description));
                                return;
                            }

                            // The cache and stored shop and list data are cleared.
                            cardRestorer.clearCache();

                            // Each of the four keys is removed and committed with its own editor.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences
                                    (getActivity()).edit();
                            editor.remove("checkinShops");
                            editor.commit();
                            editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.remove("satageCode");
                            editor.commit();
                            editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.remove("satageUp");
                            editor.commit();
                            editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.remove("last_date_get_general_list");
                            editor.commit();

                            // The progress view stays visible until push registration reports that
                            // it has finished.
                            registerGcm(new AccountApi.FinishListener() {
                                @Override
                                public void onFinish() {
                                    // The success dialog uses request code 1 and this fragment as
                                    // listener, so its button finishes the activity.
                                    setProgressVisible(RestoreCardFragment.this, false);

                                    AlertDialogFragment dialog = AlertDialogFragment.createWithMessage(RestoreCardFragment
                                            .this, 1, getString(R.string.restore_success));
                                    dialog.showDialog(getFragmentManager());
                                }
                            });
                        }
                    });

            // The button stays disabled while the request is pending and is enabled again by the
            // error and failure callbacks if the inputs are still valid.
        }
    };

    /**
     * Clears cookies as the first step of a successful restore, before the new barcode and salt
     * are stored.
     */
    public static void refreshAfterRestore(RestoreCardFragment fragment) {
        fragment.clearCookies();
    }

}
