/*
 * Hosts a ModalBaseFragment in the content container and gives it a back button and back-stack
 * handling of its own. onCreate adds the fragment once, passing the intent extras as its
 * arguments. onActivityResult and onBackPressed both work on the modal fragment's child fragment
 * manager, not the activity's. finish always plays a fade-in and slide-out-right transition.
 */
package net.velnebex.passport.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.velnebex.passport.android.fi.R;

import app.BaseActivity;

import net.velnebex.passport.android.fragment.common.ModalBaseFragment;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

public class ModalActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(net.velnebex.passport.android.fi.R.layout.activity_modal);
        // The on-screen back button goes through onBackPressed, so it follows the same
        // pop-or-finish rule as the system back key.
        findViewById(net.velnebex.passport.android.fi.R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would show a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        ModalBaseFragment fragment = new ModalBaseFragment();
        fragment.setArguments(getIntent().getExtras());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The same content ID is looked up again in onActivityResult.
        ft.add(R.id.content, fragment, ModalActivity.class.getSimpleName());
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code and the result code must both match. Any other result is left alone.
        if (requestCode == ShopSearchFragment.REQUEST_CODE_SHOP_FOLLOW && resultCode == ShopSearchFragment.RESULT_CODE_SHOP_FOLLOW) {
            FragmentManager parentFm = getSupportFragmentManager();
            Fragment fragment = parentFm.findFragmentById(R.id.content);
            FragmentManager fm = fragment.getChildFragmentManager();
            // The child is looked up under the same content ID, inside the modal fragment's child
            // manager.
            Fragment childFragment = fm.findFragmentById(R.id.content);
            if (childFragment instanceof ShopSearchFragment) {
                ShopSearchFragment shopSearchFragment = (ShopSearchFragment)childFragment;
                FragmentTransaction ft = fm.beginTransaction();
                // Removing and re-adding the same instance in one transaction rebuilds its view.
                ft.remove(shopSearchFragment);
                ft.add(R.id.content, shopSearchFragment);
                ft.commit();
            }
        }
    }

    @Override
    public String getScreenName() {
        return "ModalActivity";
    }

    @Override
    public void onBackPressed() {
        FragmentManager parentFm = getSupportFragmentManager();
        // Takes the first fragment in the activity's manager, which is the one onCreate added.
        Fragment fragment = parentFm.getFragments().get(0);
        FragmentManager fm = fragment.getChildFragmentManager();
        // ShopSearchFragment handles back first. The pop-or-finish step below still runs
        // afterwards.
        if (fm.findFragmentById(R.id.content) instanceof ShopSearchFragment) {
            ((ShopSearchFragment) fm.findFragmentById(R.id.content)).handleBackPressed();
        }
        // Pops only when at least two entries remain. With 2 entries it pops to 1. With 1 or 0
        // entries the activity finishes instead of showing an empty container.
        if (fm.getBackStackEntryCount() - 1 > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set here, so every close path, back included, animates the same way.
        overridePendingTransition(android.R.anim.fade_in, net.velnebex.passport.android.fi.R.anim.slide_out_right);
    }
}
