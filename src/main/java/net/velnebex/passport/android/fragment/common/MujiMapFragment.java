/*
 * Map fragment whose factory turns zoom controls off and whose view gets a transparent full-size
 * layer on top of the map.
 */
package net.velnebex.passport.android.fragment.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

public class MujiMapFragment extends SupportMapFragment {

    public static MujiMapFragment createWithOptions() {
        // The options are stored under the MapOptions argument.
        GoogleMapOptions options = new GoogleMapOptions().zoomControlsEnabled(false);
        MujiMapFragment instance = new MujiMapFragment();
        Bundle args = new Bundle();
        args.putParcelable("MapOptions", options);
        instance.setArguments(args);
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The superclass view must be a ViewGroup for the cast below; the added transparent frame
        // is the last child and matches the parent's size, so it is drawn over the map.
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup) view).addView(frameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }
}
