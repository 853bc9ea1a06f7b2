/*
 * A NavHostFragment whose fragment navigator is a ContainerFragmentNavigator, built from this
 * fragment's context, its child fragment manager and its own view id as the container.
 */
package net.velnebex.passport.android.view.helper;

import androidx.navigation.Navigator;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;

import app.core.client.main.view.navigation.ContainerFragmentNavigator;

public class CustomNavHostFragment extends NavHostFragment {

    @Override
    public Navigator<? extends FragmentNavigator.Destination> createFragmentNavigator() {
        return new ContainerFragmentNavigator(requireContext(), super.getChildFragmentManager(), super.getId());
    }
}
