package app.core.client.main.view.navigation;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.navigation.Navigator;
import androidx.navigation.fragment.FragmentNavigator;

/**
 * The fragment navigator of the main screen's nav host: destinations replace each other in the
 * container whose id it is given (the host fragment's own id). Registered under "fragment", so it
 * takes the place of the default navigator.
 */
@Navigator.Name("fragment")
public class ContainerFragmentNavigator extends FragmentNavigator {

    public ContainerFragmentNavigator(Context context, FragmentManager manager, int containerId) {
        super(context, manager, containerId);
    }

    /**
     * The main screen's pages go back by calling NavController.popBackStack() and then popping the
     * host's child fragment manager themselves, so a popped destination leaves the fragments to
     * them.
     */
    @Override
    public boolean popBackStack() {
        return true;
    }
}
