/*
 * Offers several ways to restore an account from one screen. Three buttons start sign-in
 * activities for a result, one pushes another fragment, and a restoreLine argument can start a
 * further sign-in automatically. Results arrive in onActivityResult. It either passes an
 * account-restored result up to the host activity and finishes it, or, for request code 4, sends
 * the returned user id to AccountApi.updateBarcode with a callback object. The public static
 * helpers take the fragment as an argument so those callback objects can drive its progress view,
 * alerts, cookie clearing and registerGcm.
 */
package net.velnebex.passport.android.fragment.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatButton;

import app.api.AccountApi;
import app.net.api.IdType;
import app.ui.other.RestoreIdCallback;
import app.ui.other.RestoreIdKeyCallback;
import app.util.AppUtils;

import net.velnebex.passport.android.AppleLoginActivity;
import net.velnebex.passport.android.FaceBookLoginActivity;
import net.velnebex.passport.android.GoogleLoginActivity;
import net.velnebex.passport.android.LineLoginActivity;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

import org.json.JSONObject;

/**
 * Acts as its own dialog listener, so button clicks from dialogs created with this fragment arrive
 * in onButtonClicked.
 */
public class RestoreIDFragment extends MujiBaseFragment 
    implements AlertDialogFragment.OnButtonClickListener {

    // view references
    public View rootView = null;

    // state handling
    public boolean pendingLineRestore = false;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // keep the soft keyboard hidden on this screen
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // inflate the root view
        this.rootView = getActivity().getLayoutInflater().inflate(R.layout.settings_restore_id, null);

        // facebook restore button
        final AppCompatButton faceBookRestoreButton = (AppCompatButton)this.rootView.findViewById(R.id.face_book_restore_button);
        // Each sign-in button passes processing type 2 in an extra named for its activity, plus
        // its own request code: 2 here, 6 and 5 for the next two. onActivityResult uses these
        // codes to tell the results apart.
        faceBookRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent faceBookIntent = new Intent(RestoreIDFragment.this.getContext(), FaceBookLoginActivity.class);
                faceBookIntent.putExtra("faceBookProcessingType", 2);
                RestoreIDFragment.this.startActivityForResult(faceBookIntent, 2);
            }
        });

        // twitter restore button
        final AppCompatButton lineRestoreButton = (AppCompatButton)this.rootView.findViewById(R.id.twitter_restore_button);
        lineRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button starts no activity; it pushes RestoreSNSFragment onto the fragment
                // stack, so no result comes back here.
                RestoreIDFragment.this.pushFragment(new RestoreSNSFragment());
            }
        });

        final AppCompatButton appleRestoreButton = (AppCompatButton)this.rootView.findViewById(R.id.apple_restore_button);
        appleRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent appleIntent = new Intent(RestoreIDFragment.this.getContext(), AppleLoginActivity.class);
                appleIntent.putExtra("appleProcessingType", 2);
                RestoreIDFragment.this.startActivityForResult(appleIntent, 6);
            }
        });

        // google restore button
        final AppCompatButton googleRestoreButton = (AppCompatButton)this.rootView.findViewById(R.id.google_restore_button);
        googleRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent googleIntent = new Intent(RestoreIDFragment.this.getContext(), GoogleLoginActivity.class);
                googleIntent.putExtra("googleProcessingType", 2);
                RestoreIDFragment.this.startActivityForResult(googleIntent, 5);
            }
        });

        return rootView;
    }

    // controller lifecycle
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check for pending line restore
        if (this.getArguments() != null && this.getArguments().containsKey("restoreLine")) {
            // The flag is set only from the arguments; without a restoreLine key it keeps its
            // default of false and onActivityCreated starts nothing.
            this.pendingLineRestore = this.getArguments().getBoolean("restoreLine");
        }
    }

    @Override
    public void onPortraitReady() {
        // initialize the action bar with text title
        super.hideActionBar();
        super.setActionBarTitle(getString(R.string.restore_account_title));

        // show the back button
        super.showBackButton();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag is cleared before the activity starts, so this block cannot fire twice on the
        // same instance. Progress shown here is hidden in onActivityResult only on a non-OK
        // result; the OK path leaves it visible.
        if (pendingLineRestore) {

            // reset flag
            pendingLineRestore = false;

            // show progress
            this.showProgress(true);

            // let's do line login
            Intent lineIntent = new Intent(this.getActivity(), LineLoginActivity.class);
            // Request code 4 is handled in onActivityResult, which sends the returned ids to the
            // server.
            this.startActivityForResult(lineIntent, 4);
        }
    }

    @Override
    public void onButtonClicked(final int id, final int which) {
        // Only id 2 shows the reminder, 500 ms later, through a Handler bound to the calling
        // thread's looper. Every other id, such as the 102 given to the reminder dialog, finishes
        // the host activity.
        if(id == 2) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLineReminder(RestoreIDFragment.this);
                }
            }, 500);
        } else {
            RestoreIDFragment.this.getActivity().finish();
        }
    }

    // activity lifecycle
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 4){
            if(resultCode == Activity.RESULT_OK){
                final AccountApi accountApi = new AccountApi(this.getActivity());
                // userId is both the barcode key and the input to the hash; mid is handed on to
                // RestoreIdCallback.
                final String lineUserId = data.getStringExtra("userId");
                final String lineMid = data.getStringExtra("mid");

                // The second credential is an MD5 digest of a fixed prefix joined with the user
                // id, so the same id always gives the same value. This path sends IdType.LINE2,
                // while restoreWithLine sends IdType.LINE.
                accountApi.updateBarcode(IdType.LINE2,
                                         lineUserId,
                                         AppUtils.md5("RESTORE_SALT_PLACEHOLDER" + lineUserId),
                                         new RestoreIdCallback(RestoreIDFragment.this, accountApi, lineMid));

            } else if(resultCode == 1){
                // Result code 1 shows a restore error alert. Any other non-OK result, such as a
                // cancel, only hides progress and shows no message.
                showAlertWithTitle(getString(R.string.restore_error), getString(R.string.restore_error_description));
                showProgress(false);
            } else {
                showProgress(false);
            }
        } else if (requestCode == 6){
            // The three button-started sign-ins are handled alike. Only RESULT_ACCOUNT_RESTORED is
            // acted on: the same code goes to the host activity with an empty intent, and the
            // activity finishes. Any other result leaves the screen open.
            if(resultCode == MainActivity.RESULT_ACCOUNT_RESTORED){
                this.getActivity().setResult(MainActivity.RESULT_ACCOUNT_RESTORED, new Intent());
                this.getActivity().finish();
            }

        } else if (requestCode == 5) {

            if (resultCode == MainActivity.RESULT_ACCOUNT_RESTORED) {

                this.getActivity().setResult(MainActivity.RESULT_ACCOUNT_RESTORED, new Intent());
                this.getActivity().finish();
            }

        } else if (requestCode == 2) {

            if (resultCode == MainActivity.RESULT_ACCOUNT_RESTORED) {

                this.getActivity().setResult(MainActivity.RESULT_ACCOUNT_RESTORED, new Intent());
                this.getActivity().finish();
            }
        }
    }

    // UI tasks
    public final void showProgress(final boolean show) {
        // The progress view lives in the activity layout, not in rootView, so it is looked up
        // through the activity. The call does nothing while the fragment is detached.
        if (this.getActivity() != null) {
            this.getActivity().findViewById(R.id.mainProgressView).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Static wrappers like this take the fragment explicitly so that callback classes outside it
     * can reach its instance methods. Several of them only forward to showAlertWithTitle.
     */
    public static void toggleProgress(final RestoreIDFragment fragment, final boolean show) {
        fragment.showProgress(show);
    }

    public static void showErrorDialog(final RestoreIDFragment fragment, final String title, final String message) {
        fragment.showAlertWithTitle(title, message);
    }

    public static void showLineReminder(final RestoreIDFragment fragment) {
        // The dialog uses this fragment as its listener. Because it is not cancelable, the back
        // key or a tap outside cannot dismiss it.
        final AlertDialogFragment dialog = AlertDialogFragment.createWithMessage(fragment,
                102,
                fragment.getString(R.string.line_reminder_message));
        dialog.setCancelable(false);
        dialog.showDialog(fragment.getFragmentManager());
    }

    public static void reloadContent(final RestoreIDFragment fragment) {
        // Reloading here means only clearing cookies; no view is refreshed.
        fragment.clearCookies();
    }

    public static void showNetworkError(final RestoreIDFragment fragment, final String title, final String message) {
        fragment.showAlertWithTitle(title, message);
    }

    public static void showLoginError(final RestoreIDFragment fragment, final String title, final String message) {
        fragment.showAlertWithTitle(title, message);
    }

    public static void finishRestore(final RestoreIDFragment fragment, final JSONObject result, final AccountApi.FinishListener callback) {
        // The result argument is not used; only registerGcm runs, with the caller's listener.
        fragment.registerGcm(callback);
    }

    public static void showRestoreErrorDialog(final RestoreIDFragment fragment, final String title, final String message) {
        fragment.showAlertWithTitle(title, message);
    }

    // restore with a LINE user id
    public static void restoreWithLine(final RestoreIDFragment fragment, final AccountApi accountApi, final String userId) {
        // Uses the same hashing as the request 4 path, but with IdType.LINE and a
        // RestoreIdKeyCallback that receives no mid.
        accountApi.updateBarcode(IdType.LINE,
                                 userId,
                                 AppUtils.md5("RESTORE_SALT_PLACEHOLDER" + userId),
                                 new RestoreIdKeyCallback(fragment, accountApi));        
    }
}
