/*
 * Restores an account from a mail address and password. onCreateView caches the two inputs, the
 * restore button and the forgot-password link, and onViewCreated then wires them to listener
 * fields, so the fields must be set first. Typing in either input re-evaluates whether the button
 * is enabled. Pressing it hides the keyboard, shows the activity's progress view and calls
 * AccountApi.updateBarcode with IdType.MAIL. On success the callback stores the returned barcode
 * and key in default SharedPreferences, clears cached data, calls registerGcm and then shows a
 * success dialog whose button finishes the activity; errors show an alert and re-evaluate the
 * button.
 */
package net.velnebex.passport.android.fragment.other;

import android.content.Context;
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
import android.widget.TextView;

import app.api.AccountApi;
import app.api.ResponseCallback;
import app.net.api.IdType;
import app.util.IdentityTracker;

import com.google.android.material.button.MaterialButton;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.BaseDialogFragment;
import net.velnebex.passport.android.dialog.OpenBrowserDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.view.viewutil.CustomEditText;

import org.json.JSONObject;

/**
 * Serves as the listener for dialogs created with this fragment, such as the success dialog.
 */
public class RestoreMailFragment extends MujiBaseFragment
    implements AlertDialogFragment.OnButtonClickListener {

    // view references
    public View rootView = null;
    /**
     * Assigned in onCreateView and used by onViewCreated to attach listeners. The restore click
     * and updateSubmitButton look the inputs up again from rootView by the same ids.
     */
    public CustomEditText mailInput;
    public CustomEditText passwordInput;
    public MaterialButton restoreButton;
    public TextView forgetPasswordView;

    // api and state management
    public AccountApi accountApi;
    /**
     * One watcher is shared by both inputs, so after any change in either field the button is
     * re-evaluated; clearing one field disables it.
     */
    public TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitButton(RestoreMailFragment.this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }
    };
    /**
     * Attached to both inputs. Returning true tells the view the action was consumed; returning
     * false lets the default handling run.
     */
    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Some worked cases. Done with no key event hides the keyboard and returns true. A
            // Next action with no event returns false at this check. An Enter key-down with Shift
            // held passes this check but returns false at the next one.
            if (actionId != EditorInfo.IME_ACTION_DONE && !(event != null && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                return false;
            } else if (event != null && event.isShiftPressed()) {
                return false;
            } else {
                // hide keyboard, moving focus away from the text fields
                hideKeyboard(RestoreMailFragment.this);

                return true;
            }
        }
    };
    /**
     * Starts the mail restore. The button stays disabled and progress stays visible until a
     * callback runs. Error and failure hide progress and call updateSubmitButton. Success hides
     * progress only inside the registerGcm listener and leaves the button disabled.
     */
    public View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // hide keyboard
            hideKeyboard(RestoreMailFragment.this);

            // disable button
            restoreButton.setEnabled(false);

            // show progress view
            toggleProgress(RestoreMailFragment.this, true);

            final CustomEditText mailInput    = (CustomEditText)RestoreMailFragment.this.rootView
                .findViewById(R.id.settingsRestoreMailInput);
            final CustomEditText passwordInput = (CustomEditText)RestoreMailFragment.this.rootView
                .findViewById(R.id.settingsRestorePasswordInput);

            // send restore mail request
            accountApi = new AccountApi(RestoreMailFragment.this.getActivity());
            // The new AccountApi is kept in the field because onSuccess calls clearCache on it.
            // The mail and password text are passed unmodified as the two credential arguments.
            accountApi.updateBarcode(IdType.MAIL, mailInput.getText().toString(),
                                     passwordInput.getText().toString(),
                                     new ResponseCallback() {
                                         @Override
                                         public void onError(final int status) {
                                             // Each callback returns at once when the fragment is
                                             // no longer attached, because getString, the
                                             // preferences and the fragment manager all need the
                                             // activity.
                                             if (getActivity() == null) return;
                                             // hide progress view
                                             toggleProgress(RestoreMailFragment.this, false);
                                             updateSubmitButton(RestoreMailFragment.this);

                                             BaseDialogFragment errorDialog = null;

                                             // sort out errors
                                             if ((status == 201) || (status == 202) ||
                                                 (status == 203)) {
                                                 // Statuses 201, 202 and 203 share one mail-error
                                                 // dialog with title and message, and 205 gets a
                                                 // message-only dialog. Any other status, say 500,
                                                 // gets the generic restore error.
                                                 errorDialog = AlertDialogFragment.createWithTitleAndMessage(getString(R.string.restore_failed_mail_error),
                                                         getString((R.string.restore_failed_mail_error_description)));
                                             } else if (status == 205) {
                                                 errorDialog = AlertDialogFragment.createMessageOnly(getString(R.string.restore_relation_mail_error));
                                             } else {
                                                 errorDialog = AlertDialogFragment.createWithTitleAndMessage(getString(R.string.restore_error),
                                                         getString(R.string.restore_error_description));
                                             }

                                             // show the error dialog
                                             errorDialog.showDialog(RestoreMailFragment.this.getFragmentManager());
                                         }

                                         @Override
                                         public void onFailure(final String message) {
                                             if (getActivity() == null) return;
                                             // hide progress view
                                             toggleProgress(RestoreMailFragment.this, false);
                                             updateSubmitButton(RestoreMailFragment.this);

                                             // show alert
                                             showAlertWithTitle(getString(R.string.restore_error),
                                                     getString(R.string.restore_error_description));
                                         }

                                         @Override
                                         public void onSuccess(final JSONObject result) {
                                             if (getActivity() == null) return;
                                             // Everything up to the identity sync sits in one try
                                             // block. If a key such as barcodeNo is missing from
                                             // the result, getString throws and the later writes
                                             // in the block are skipped. The exception is
                                             // swallowed, so the cache and preference cleanup
                                             // below still runs.
                                             try {
                                                 final JSONObject barcodeResult = result;
                                                 // store barcode and refresh
                                                 reloadContent(RestoreMailFragment.this);
                                                 // Each preference write uses its own commit, which
                                                 // writes synchronously, so a later read in this
                                                 // method sees it. The key app_auth_key is filled
                                                 // from the app_auth_salt field of the result.
                                                 PreferenceManager.getDefaultSharedPreferences(getActivity())
                                                     .edit().putString("barcodeNo", barcodeResult.getString("barcodeNo")).commit();

                                                 PreferenceManager.getDefaultSharedPreferences(getActivity())
                                                     .edit().putString("app_auth_key", barcodeResult.getString("app_auth_salt")).commit();

                                                 // Putting null for a key removes it from
                                                 // SharedPreferences. This write goes through the
                                                 // application context rather than the activity.
                                                 PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext).edit()
                                                     .putString("last_date_auto_login", null).commit();

                                                 // pass the stored barcode number to the identity tracker
                                                 final IdentityTracker identityTracker = new IdentityTracker(getContext());
                                                 // The barcode is read back from preferences rather
                                                 // than taken from the result, so it reflects the
                                                 // commit above; a null value is passed on as an
                                                 // empty string.
                                                 final String barcodeNo = PreferenceManager.getDefaultSharedPreferences(getContext())
                                                     .getString("barcodeNo", "");
                                                 identityTracker.syncVisitorId(barcodeNo != null && !barcodeNo.equals("") ? barcodeNo : "");
                                             }
                                             catch(Exception e){
                                             }

                                             // Runs after the try block on every success, even
                                             // when storing the result failed.
                                             accountApi.clearCache();

                                             // Four cached keys are removed, each with its own
                                             // commit; a key that is not present stays absent.
                                             PreferenceManager.getDefaultSharedPreferences(getActivity())
                                                 .edit().remove("checkinShops").commit();

                                             PreferenceManager.getDefaultSharedPreferences(getActivity())
                                                 .edit().remove("satageCode").commit();

                                             PreferenceManager.getDefaultSharedPreferences(getActivity())
                                                 .edit().remove("satageUp").commit();

                                             PreferenceManager.getDefaultSharedPreferences(getActivity())
                                                 .edit().remove("last_date_get_general_list").commit();

                                             // we have to register gcm again
                                             registerGcm(new AccountApi.FinishListener() {
                                                 // Progress is hidden and the success dialog shown
                                                 // only after registerGcm finishes. The dialog uses
                                                 // id 1 with this fragment as its listener, and
                                                 // onButtonClicked finishes the activity for any id.
                                                 @Override
                                                 public void onFinish() {
                                                     // hide progress view
                                                     toggleProgress(RestoreMailFragment.this, false);

                                                     // show result
                                                     AlertDialogFragment.createWithMessage(RestoreMailFragment.this, 1, getString(R.string.restore_success))
                                                         .showDialog(RestoreMailFragment.this.getFragmentManager());
                                                 }
                                             });
                                         }
                                     });

            // the button stays disabled while the request is pending; the error and failure
            // callbacks update it from the inputs
        }
    };
    public View.OnClickListener forgetPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows an OpenBrowserDialogFragment with dialog id 1 for a fixed password-request
            // address; the last two arguments are null.
            OpenBrowserDialogFragment.create(1,
                                             "https://www.shop.example/store/cust/password/request",
                                             null,
                                             null).showDialog(getFragmentManager());
        }
    };

    /**
     * Only inflates the layout and caches views. Listeners are attached in onViewCreated, which
     * runs after this method returns the root view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // inflate the root view
        this.rootView = getActivity().getLayoutInflater().inflate(R.layout.settings_restore_mail, null);

        // references
        this.mailInput = (CustomEditText)this.rootView.findViewById(R.id.settingsRestoreMailInput);
        this.passwordInput = (CustomEditText)this.rootView.findViewById(R.id.settingsRestorePasswordInput);
        this.restoreButton = (MaterialButton)this.rootView.findViewById(R.id.restoreButton);
        this.forgetPasswordView = (TextView)this.rootView.findViewById(R.id.forgetPassword);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Relies on the view fields set in onCreateView; the same watcher and editor listener
        // serve both inputs.
        super.onViewCreated(view, savedInstanceState);

        // add listeners
        this.mailInput.addTextChangedListener(this.inputWatcher);
        this.mailInput.setOnEditorActionListener(this.editorActionListener);

        this.passwordInput.addTextChangedListener(this.inputWatcher);
        this.passwordInput.setOnEditorActionListener(this.editorActionListener);

        this.restoreButton.setOnClickListener(this.restoreClickListener);
        this.forgetPasswordView.setOnClickListener(this.forgetPasswordClickListener);
    }

    @Override
    public void onPortraitReady() {
        // initialize the action bar with text title
        super.hideActionBar();
        super.setActionBarTitle(getString(R.string.restore_net_store_title));

        // show the back button
        super.showBackButton();
    }

    @Override
    public void onButtonClicked(final int id, final int which) {
        // Ignores id and which, so any dialog button reported here, such as the success dialog's,
        // finishes the host activity.
        getActivity().finish();
    }

    // UI tasks
    public static void hideKeyboard(final RestoreMailFragment fragment) {
        // Focus moves to the description view, taking it from both inputs. That view must be made
        // focusable, including in touch mode, or requestFocus would fail. HIDE_NOT_ALWAYS then
        // hides the keyboard unless it was shown by a forced request.
        fragment.rootView.findViewById(R.id.restore_net_store_detail_description).setFocusable(true);
        fragment.rootView.findViewById(R.id.restore_net_store_detail_description).setFocusableInTouchMode(true);
        fragment.rootView.findViewById(R.id.restore_net_store_detail_description).requestFocus();
        final InputMethodManager in = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(fragment.rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void updateSubmitButton(final RestoreMailFragment fragment) {
        final CustomEditText mailInput = (CustomEditText)fragment.rootView.findViewById(R.id.settingsRestoreMailInput);
        final CustomEditText passwordInput = (CustomEditText)fragment.rootView.findViewById(R.id.settingsRestorePasswordInput);

        // The button is enabled only when both inputs are non-empty, and length counts spaces. For
        // example, mail "a" with password " " enables it, while mail "a@b" with an empty password
        // disables it.
        if ((mailInput.getText().length() > 0) && (passwordInput.getText().length() > 0)) {
            fragment.restoreButton.setEnabled(true);
        } else {
            fragment.restoreButton.setEnabled(false);
        }
    }

    public static void toggleProgress(final RestoreMailFragment fragment, final boolean show) {
        // Uses the same logic as RestoreIDFragment.showProgress: the view is in the activity
        // layout, and the call is skipped while the fragment is detached.
        if (fragment.getActivity() != null) {
            fragment.getActivity().findViewById(R.id.mainProgressView).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public static void reloadContent(final RestoreMailFragment fragment) {
        // Only clears cookies; called on a successful restore before the new barcode is stored.
        fragment.clearCookies();
    }
}
