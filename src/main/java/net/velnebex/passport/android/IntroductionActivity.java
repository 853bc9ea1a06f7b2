/*
 * Entry screen offering to start fresh or restore an account. Start opens AgreementActivity.
 * Restore shows a four-item list dialog whose index picks Facebook, Twitter, Apple or Google
 * restore, each started for a result. A result equal to RESULT_ACCOUNT_RESTORED opens
 * AgreementActivity, while any other result clears barcodeNo and app_auth_key from default
 * SharedPreferences. The restore-only dialog and an alert with request code 1 also lead to
 * AgreementActivity.
 */
package net.velnebex.passport.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.ListDialogFragment;
import net.velnebex.passport.android.dialog.RestoreOnlyDialogFragment;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.RestoreSNSFragment;

/**
 * 概要説明画面.
 *
 */
public class IntroductionActivity extends FragmentActivity implements
        RestoreOnlyDialogFragment.OnRestoreOnlyListener,
        ListDialogFragment.OnItemSelectedListener,
        AlertDialogFragment.OnButtonClickListener {

    /**
     * openAgreement finishes this activity; the button is also disabled so a second tap cannot
     * start another AgreementActivity before the finish takes effect.
     */
    public View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openAgreement();
            view.setEnabled(false);
        }
    };

    public View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Request code 1 routes the choice to onItemSelected. The item order here must match
            // the index checks there: 0 Facebook, 1 Twitter, 2 Apple, 3 Google.
            ListDialogFragment.create(null, 1, getString(R.string.intro_restore_title), new String[]{getString(R.string.intro_restore_face_book), getString(R.string.intro_restore_face_twitter), getString(R.string.intro_restore_apple), getString(R.string.intro_restore_google)}).show(getSupportFragmentManager(), "ListDialogFragment");
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Twitter restore is started with the default code 2, so its result also lands in this
        // branch together with Facebook.
        if ((requestCode == 2) // FaceBook復元処理
                || (requestCode == 6) // Apple復元処理
                || (requestCode == 5)) { // Google復元処理

            // 410は復元成功
            if (resultCode == MainActivity.RESULT_ACCOUNT_RESTORED) {
                // 復元成功
                openAgreement();
            } else {
                // 復元失敗
                SharedPreferences.Editor barcodeNoEditer = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // AgreementActivity skips registration whenever a barcodeNo is stored, so clearing
                // it makes the next agreement register anew.
                barcodeNoEditer.remove("barcodeNo");
                barcodeNoEditer.commit();

                SharedPreferences.Editor appAuthKeyEditer = PreferenceManager.getDefaultSharedPreferences(this).edit();
                appAuthKeyEditer.remove("app_auth_key");
                appAuthKeyEditer.commit();
            }

        }
    }


    /**
     * 開始するボタン押下時の処理.
     */
    public void openAgreement() {
        // If a barcodeNo is stored, AgreementActivity skips its registration request and only
        // records agreement.
        Intent intent = new Intent(this, AgreementActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウトのセット
        setContentView(R.layout.activity_introduction);

        // 開始する
        findViewById(R.id.introduction_start_button).setOnClickListener(startClickListener);

        // BC復元するボタン
        findViewById(R.id.introduction_restore_button).setOnClickListener(restoreClickListener);

        // ローディングを非表示
        View progressView = findViewById(R.id.introduction_loading);
        // The loading view starts hidden, and nothing in this class shows it again.
        progressView.setVisibility(View.GONE);
    }

    /**
     * Portrait is requested again each time the screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 画面を縦向きに固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public void onRestoreOnlyConfirmed() {
        // MujiPass復元のみダイアログのテキストリンク押下時
        openAgreement();
    }

    @Override
    public void onButtonClicked(int requestCode, int button) {
        // The restore list dialog also uses request code 1, but its choice arrives through
        // onItemSelected, not here.
        if (requestCode == 1) {
            openAgreement();
        }
    }

    @Override
    public void onItemSelected(int requestCode, int index, String toAccountTransferType) {
        if (requestCode == 1) { // 各アカウント復元処理の遷移時
            Intent intent;
            // Starts at 2 so Facebook and Twitter share it. Apple and Google override it with 6
            // and 5, matching the checks in onActivityResult.
            int requestCodeInt = 2;

            if (index == 0) { // FaceBook復元処理
                intent = new Intent(this, FaceBookLoginActivity.class);
                intent.putExtra("faceBookProcessingType", 2);
            } else if (index == 1) { // Twitter復元処理
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("fragmentClass", RestoreSNSFragment.class);
            } else if (index == 2) { // Apple復元処理
                intent = new Intent(this, AppleLoginActivity.class);
                intent.putExtra("appleProcessingType", 2);
                requestCodeInt = 6;
            } else if (index == 3) { // Google復元処理
                intent = new Intent(this, GoogleLoginActivity.class);
                intent.putExtra("googleProcessingType", 2);
                requestCodeInt = 5;
            } else {
                // An index outside 0 to 3 launches nothing.
                return;
            }
            // 各Activityを遷移
            startActivityForResult(intent, requestCodeInt);

        }
    }

}
