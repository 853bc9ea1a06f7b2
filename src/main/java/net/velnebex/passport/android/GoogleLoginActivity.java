/*
 * Hosts the Google link or restore screen. The googleProcessingType extra decides which fragment
 * goes into the content container: 1 for link, 2 for restore. The toolbar back button and system
 * back share onBackPressed. It pops the hosted fragment's child back stack while that stack has
 * more than one entry, and finishes the activity otherwise.
 */
package net.velnebex.passport.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.google.GoogleLinkFragment;
import net.velnebex.passport.android.view.fragment.google.GoogleRestoreFragment;

/**
 * Google 連携・復元処理Activity
 *
 */
public class GoogleLoginActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウトのセット
        setContentView(R.layout.activity_login);

        // インテントより渡されたFragment区分の取得
        Intent intent = getIntent();

        // When the extra is absent the value is 0, which no case handles, so nothing is added.
        int googleProcessingType = intent.getIntExtra("googleProcessingType", 0);

        // 戻るボタン
        findViewById(R.id.actionbar_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the toolbar button through the same path as system back.
                onBackPressed();
            }
        });

        // A recreated activity keeps the fragment restored by the fragment manager.
        if (savedInstanceState != null) {
            return;
        }
        // 処理区分に応じて動的にFragmentを差し替え
        switch (googleProcessingType) {
            case 1:
                GoogleLinkFragment linkFragment = new GoogleLinkFragment();
                FragmentTransaction linkTransaction = getSupportFragmentManager().beginTransaction();
                linkTransaction.add(R.id.content, linkFragment);
                // commit only schedules the transaction; the fragment is attached after onCreate
                // returns.
                linkTransaction.commit();
                break;
            case 2:
                GoogleRestoreFragment restoreFragment = new GoogleRestoreFragment();
                FragmentTransaction restoreTransaction = getSupportFragmentManager().beginTransaction();
                restoreTransaction.add(R.id.content, restoreFragment);
                restoreTransaction.commit();
                break;
            default:
        }

    }

    /**
     * Needs at least one fragment in the manager. If the processing type was neither 1 nor 2,
     * get(0) throws IndexOutOfBoundsException.
     */
    @Override
    public void onBackPressed() {
        // 子Fragmentのバックスタックがあれば戻し、なければ終了する
        Fragment fragment = getSupportFragmentManager().getFragments().get(0);
        // This pops only when the back stack holds at least 2 entries. At 1 or less the activity finishes.
        if (fragment.getChildFragmentManager().getBackStackEntryCount() - 1 > 0) {
            fragment.getChildFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
