/*
 * Hosts one child screen inside a modal layout: the Fragment class stored under fragmentClass in
 * the arguments is instantiated and placed in R.id.content with the same arguments.
 */
package net.velnebex.passport.android.fragment.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.velnebex.passport.android.fi.R;

public class ModalBaseFragment extends MujiBaseFragment {

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.modal_parent_fragment, container, false);

        Class<? extends Fragment> fragmentClass = (Class<? extends Fragment>) getArguments().getSerializable("fragmentClass");

        Fragment fragment;
        try {
            // A child restored with the view (rotation) is kept.
            if (getChildFragmentManager().findFragmentById(R.id.content) != null) {
                return root;
            }
            // newInstance needs a public no-argument constructor; any exception here is caught and
            // leaves the content area empty.
            fragment = fragmentClass.newInstance();

            // The child receives the whole bundle, fragmentClass entry included.
            fragment.setArguments(getArguments());
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, fragment);
            // The back stack entry lets the back button remove the child.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e) {
        }

        return root;
    }

    @Override
    public void onPortraitReady() {
    }
}
