/*
 * Gives subclass screens shared behaviour. onActivityCreated calls the abstract onPortraitReady
 * hook only in portrait, and onCreateAnimation supplies slide animations for open and close
 * transitions. Navigation either replaces R.id.content in the current fragment manager or launches
 * ModalActivity with the fragment class under fragmentClass, and several helpers toggle action bar
 * views found in the host activity. Screen brightness is raised and restored through uiHandler and
 * resetBrightnessTask, while openCamera and onRequestPermissionsResult together run the camera
 * permission flow that leads to the barcode scanner.
 */
package net.velnebex.passport.android.fragment.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.BaseActivity;
import app.ui.common.FinishCallback;
import app.ui.common.FragmentFinishCallback;
import app.image.CacheManager;
import app.api.AccountApi;
import app.api.ShoppingCartStatusRequest;

import java.io.File;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.NetworkAlertDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.search.product.ScanBarcodeFragment;

abstract public class MujiBaseFragment extends Fragment {

    /**
     * Schedules resetBrightnessTask; it is bound to the looper of the thread that builds the
     * fragment.
     */
    public Handler uiHandler = new Handler();
    /**
     * Set to false to stop onActivityCreated from calling onPortraitReady.
     */
    public boolean autoLoadEnabled = true;
    public boolean cameraPermissionGranted = false;

    /**
     * -1F hands brightness back to the system setting; the activity check covers a delayed run
     * after the fragment is detached.
     */
    public Runnable resetBrightnessTask = new Runnable() {
        public void run() {
            if (getActivity() == null) return;
            WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
            layout.screenBrightness = -1F;
            getActivity().getWindow().setAttributes(layout);
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Creation in landscape skips the hook.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && autoLoadEnabled) {
            onPortraitReady();
        }
    }

    public abstract void onPortraitReady();

    // Override this to setup the action bar in any subclass
    public void setupActionBar() {
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // Hides the soft keyboard before any transition animation; getView() is null before the
        // view exists.
        if (getView() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Open slides the entering screen in from the right and the leaving one out to the left;
        // close reverses both. Any other transit uses the superclass result.
        int animationResId = 0;
        switch (transit) {
            case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
                animationResId = enter ? R.anim.slide_in_right : R.anim.slide_out_left;
                break;
            case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
                animationResId = enter ? R.anim.slide_in_left : R.anim.slide_out_right;
                break;
            default:
                return super.onCreateAnimation(transit, enter, nextAnim);
        }

        return AnimationUtils.loadAnimation(getActivity(), animationResId);
    }

    public void onViewReady() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            new ShoppingCartStatusRequest(getContext()).fetchShoppingCartStatus(false);
        }
    }

    // Override in subclass to handle modal results
    public void onModalResult(int requestCode, int resultCode, Intent data) {
    }

    public void pushFragment(final Fragment fragment) {
        if (this.getActivity() == null || this.getView() == null) return;

        // Does nothing when detached or without a view; otherwise it locks the drawer closed and
        // swaps the left action bar button for the back button before the replace.
        DrawerLayout mDrawerLayout = (DrawerLayout) this.getActivity().findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null){
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        this.getActivity().findViewById(R.id.actionbar_left_button).setVisibility(View.GONE);
        this.getActivity().findViewById(R.id.buttonBack).setVisibility(View.VISIBLE);

        FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The back stack entry lets the back button restore the previous screen.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public static void loadWithProgress(final MujiBaseFragment instance, final AccountApi.FinishListener listener) {
        // Caches are cleared before the account is loaded; FinishCallback wraps the fragment and
        // the listener.
        CacheManager.clearAll(instance.getActivity(), true);

        AccountApi api = new AccountApi(instance.getActivity());
        api.loadAccount(new FinishCallback(instance, listener), false);
    }

    public void showNetworkAlertIfMissing(String apiName) {
        if (getActivity() == null) return;
        String cachedPath = CacheManager.getCachedPath(getActivity(), apiName, CacheManager.CacheType.API);
        // The alert appears only when no cached response file exists for apiName; isAdded keeps a
        // detached fragment from showing the dialog.
        if (cachedPath == null || !new File(cachedPath).exists()) {
            if (isAdded()) {
                NetworkAlertDialogFragment.create(this, -100, -1).showDialog(getFragmentManager());
            }
        }
    }

    public boolean isSessionActive() {
        // False while detached, as well as before the application sets isInitialized.
        return getActivity() != null && ((MujiApplication) getActivity().getApplication()).isInitialized;
    }

    public void clearCookies() {
        // With a null callback, the removal runs without reporting its result to anyone.
        CookieManager.getInstance().removeAllCookies(null);
    }

    public void showAlert(String message) {
        if (getActivity() != null) {
            // The host must be a BaseActivity, since the cast fails otherwise.
            FragmentActivity activity = (BaseActivity) getActivity();
            AlertDialogFragment.createMessageOnly(message).showDialog(activity.getSupportFragmentManager());
        }
    }

    public void showAlertWithTitle(String title, String message) {
        if (getActivity() != null) {
            FragmentActivity activity = (BaseActivity) getActivity();
            AlertDialogFragment.createWithTitleAndMessage(title, message).showDialog(activity.getSupportFragmentManager());
        }
    }

    /**
     * Inside a ModalActivity the instance is pushed onto the current stack with args and an
     * optional target; elsewhere a new ModalActivity is started for its class, with or without a
     * result.
     */
    public void openFragment(Fragment instance, Bundle args, Fragment targetFragment, Integer resultCode) {

        // If a modal activity is already active, add new one to the stack
        if (getActivity() != null && getActivity() instanceof ModalActivity) {
            instance.setArguments(args);

            if (targetFragment != null && resultCode != null) {
                instance.setTargetFragment(targetFragment, resultCode);
            }

            pushFragment(instance);
        } else {
            // Otherwise start a new one
            Class targetClass = ((Object) instance).getClass();

            // Outside a modal, resultCode becomes the request code, so 5 gives
            // startActivityForResult(intent, 5); targetFragment is not used on this path.
            if (resultCode != null) {
                int requestCode = resultCode;
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("fragmentClass", targetClass);
                intent.putExtras(args);
                // Started from the activity, so the result goes to the activity's onActivityResult
                // rather than to this fragment's.
                getActivity().startActivityForResult(intent, requestCode);
            } else {
                startModalActivityWithArgs(targetClass, args);
            }
        }
    }

    public void startModalActivity(Class<?> fragmentClass) {
        Intent intent = new Intent(this.getActivity(), ModalActivity.class);
        // fragmentClass is the same key that ModalBaseFragment reads from its arguments.
        intent.putExtra("fragmentClass", fragmentClass);
        startActivity(intent);
    }

    public void startModalActivityWithArgs(Class<?> fragmentClass, Bundle args) {
        Intent intent = new Intent(this.getActivity(), ModalActivity.class);
        intent.putExtra("fragmentClass", fragmentClass);
        // The arguments travel as extras alongside fragmentClass.
        intent.putExtras(args);
        startActivity(intent);
    }

    public void showBackButton() {
        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.buttonBack);
        backButton.setVisibility(View.VISIBLE);
    }

    public void showLeftButton() {
        ImageButton leftButton = (ImageButton) getActivity().findViewById(R.id.actionbar_left_button);
        leftButton.setVisibility(View.VISIBLE);
    }

    public void hideLeftButton() {
        ImageButton leftButton = (ImageButton) getActivity().findViewById(R.id.actionbar_left_button);
        leftButton.setVisibility(View.GONE);
    }

    public void hideActionBar() {
        // Hides six action bar views: logo, title, right button, right text, left button and back
        // button.
        ImageView logo = (ImageView) getActivity().findViewById(R.id.actionbar_logo);
        logo.setVisibility(View.GONE);

        TextView label = (TextView) getActivity().findViewById(R.id.actionbar_main_title);
        label.setVisibility(View.GONE);

        ImageButton rightButton = (ImageButton) getActivity().findViewById(R.id.actionbar_right_button);
        rightButton.setVisibility(View.GONE);

        TextView rightLabel = (TextView) getActivity().findViewById(R.id.actionbar_right_text);
        rightLabel.setVisibility(View.GONE);

        ImageButton leftButton = (ImageButton) getActivity().findViewById(R.id.actionbar_left_button);
        leftButton.setVisibility(View.GONE);

        ImageButton backButton = (ImageButton) this.getActivity().findViewById(R.id.buttonBack);
        backButton.setVisibility(View.GONE);
    }

    public void setActionBarTitle(String title) {
        // A null or empty title shows the logo instead of the title label.
        if (title == null || title.isEmpty()) {
            ImageView logo = (ImageView) getActivity().findViewById(R.id.actionbar_logo);
            logo.setVisibility(View.VISIBLE);
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the logo returns to MainActivity unless it is already showing;
                    // CLEAR_TOP with SINGLE_TOP reuses an existing instance and finishes the
                    // activities above it.
                    if (!(getActivity() instanceof MainActivity)) {
                        Intent startIntent = new Intent(getActivity(), MainActivity.class);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(startIntent);
                    }
                }
            });
        } else {
            TextView label = (TextView) getActivity().findViewById(R.id.actionbar_main_title);
            label.setText(title);
            label.setVisibility(View.VISIBLE);
        }
    }

    public void registerGcm(final AccountApi.FinishListener listener) {
        // commit stores the userGCM flag synchronously before the device token update is sent.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean("userGCM", true);
        editor.commit();

        AccountApi api = new AccountApi(getActivity());
        api.updateDeviceToken(true, new FragmentFinishCallback(this, listener));
    }

    //Permission Result Override
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 120 matches openCamera's request; a grant sets cameraPermissionGranted and calls
        // openCamera again, which now reaches the scanner, while a refusal shows an alert. An
        // empty result does nothing.
        if (requestCode == 120) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                switch (permission) {
                    case Manifest.permission.CAMERA:
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            cameraPermissionGranted = true;
                            openCamera();
                        }
                        else {
                            showAlert(this.getString(R.string.error_camera_permission));
                        }
                }
            }
        }
    }

    public void resetBrightness() {
        // Posting rather than running the task directly keeps the reset on uiHandler's thread.
        uiHandler.post(resetBrightnessTask);
    }

    public void raiseBrightness() {
        // Removing the pending reset first means repeated calls restart the one-minute window, so
        // calls at 0 s and 30 s keep full brightness until 90 s.
        uiHandler.removeCallbacks(resetBrightnessTask);

        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        layout.screenBrightness = 1F;
        getActivity().getWindow().setAttributes(layout);

        uiHandler.postDelayed(resetBrightnessTask, 60000);
    }

    public void holdBrightness() {
        // Unlike raiseBrightness, no reset is scheduled, so brightness stays at full until
        // resetBrightness runs.
        uiHandler.removeCallbacks(resetBrightnessTask);
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        layout.screenBrightness = 1F;
        getActivity().getWindow().setAttributes(layout);
    }

    public void openCamera() {
        // A device without a camera gets an alert and nothing else.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            showAlert(this.getString(R.string.error_camera_not_have));
            return;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back in onRequestPermissionsResult under request code 120.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 120);
        } else {
            Intent intent = new Intent(getActivity(), ModalActivity.class);
            intent.putExtra("fragmentClass", ScanBarcodeFragment.class);
            startActivityForResult(intent, 1);
        }
    }
}
