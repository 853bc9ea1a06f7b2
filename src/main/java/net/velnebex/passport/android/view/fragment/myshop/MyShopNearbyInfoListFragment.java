/*
 * Shows a list of nearby shops for the shop IDs passed in the navigation arguments. onCreate
 * creates the request object and attaches loadCallback, so the request must exist before
 * onCreateView starts it with the IDs from the "shop_nearby_info" argument. On success the list
 * comes from the loader's cached items. On error or failure it falls back to fetchNearByShops for
 * the same IDs, or shows an alert when that yields nothing. Back presses pop both the navigation
 * controller and the nav host's child fragment stack.
 */
package net.velnebex.passport.android.view.fragment.myshop;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.IdentityTracker;
import app.model.analytics.AnalyticsParams;
import app.api.PagedLoader;
import app.net.myshop.NearByShopRequest;
import app.myshop.home.NearbyListAdapter;
import myshop.nav.MyShopNearbyInfoListFragmentArgs;
import app.ui.BackPressHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.model.myshop.NearByInfoAllList;
import net.velnebex.passport.android.model.myshop.ShopNearbyInfo;

import org.json.JSONObject;

/**
 * 我的店铺 ー 周辺店舗情報一覧
 */
public class MyShopNearbyInfoListFragment extends MujiBaseFragment implements BackPressHandler {
    public View rootView;
    public List<NearByInfoAllList> nearbyInfos;

    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    /**
     * IDs of the nearby shops; onCreateView replaces this empty list with the items of the passed
     * ShopNearbyInfo, and both failure paths reuse it to look the shops up again.
     */
    public List<String> shopIds = new ArrayList<>();//周辺店舗のID
    public NearByShopRequest infoLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        infoLoader = new NearByShopRequest(getContext());
        // The listener is attached here, before onCreateView sends the request, so every outcome
        // of that request reaches loadCallback.
        infoLoader.listener = loadCallback;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_shop_nearby_info_list, container, false);
        recyclerView = rootView.findViewById(R.id.myshop_nearby_info_recycler);
        progressBar = rootView.findViewById(R.id.myshop_nearby_info_loading);
        // The spinner stays visible until one of the three callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);

        //远处传递的参数
        Bundle arguments = getArguments();
        HashMap<String, Object> map = new HashMap<>();
        // The Bundle needs a class loader that knows ShopNearbyInfo before it can unmarshal the
        // argument.
        arguments.setClassLoader(MyShopNearbyInfoListFragmentArgs.class.getClassLoader());
        // Opening this screen without "shop_nearby_info" fails at once with an
        // IllegalArgumentException.
        if (!arguments.containsKey("shop_nearby_info")) {
            throw new IllegalArgumentException("Required argument \"shop_nearby_info\" is missing and does not have an android:defaultValue");
        }
        if (!Parcelable.class.isAssignableFrom(ShopNearbyInfo.class)
                && !Serializable.class.isAssignableFrom(ShopNearbyInfo.class)) {
            throw new UnsupportedOperationException(ShopNearbyInfo.class.getName()
                    + " must implement Parcelable or Serializable or must be an Enum.");
        }
        ShopNearbyInfo info = (ShopNearbyInfo) arguments.get("shop_nearby_info");
        if (info == null) {
            throw new IllegalArgumentException("Argument \"shop_nearby_info\" is marked as non-null but was passed a null value.");
        }
        map.put("shop_nearby_info", info);
        // The map only carries the argument for this one read, so shopIds ends up as the items
        // list of the passed info.
        shopIds = ((ShopNearbyInfo) map.get("shop_nearby_info")).items;
        // The response is delivered asynchronously to loadCallback, which fills the list.
        infoLoader.requestNearByShops(shopIds);
        return rootView;
    }

    /**
     * All three outcomes set up the RecyclerView the same way, differing only in where nearbyInfos
     * comes from and whether an empty result raises an alert.
     */
    public PagedLoader.LoadListener loadCallback = new PagedLoader.LoadListener() {
        @Override
        public void onError(int i) {
            // Returns early once the fragment is detached, so getContext and getString are not
            // reached without an activity.
            if (getActivity() == null) return;
            // Falls back to a lookup by the same IDs instead of using the failed response.
            nearbyInfos = infoLoader.fetchNearByShops(shopIds);
            // An empty fallback result, for example zero shops found, shows the error alert
            // instead of an empty list.
            if (nearbyInfos.size() > 0) {
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.setAdapter(new NearbyListAdapter(getContext(), nearbyInfos));
                recyclerView.getAdapter().notifyDataSetChanged();
            }else{
                showAlert(getString(R.string.nearly_info_error));
            }
            // The spinner is hidden in both branches, so a failed load never leaves it spinning.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            // The list is read from the loader's cached items; the JSON passed in is not used.
            nearbyInfos = infoLoader.loadCachedItems();
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(new NearbyListAdapter(getContext(), nearbyInfos));
            recyclerView.getAdapter().notifyDataSetChanged();
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onFail(PagedLoader<?> loader) {
            if (getActivity() == null) return;
            // Same fallback as onError: look the IDs up again and alert when nothing comes back.
            nearbyInfos = infoLoader.fetchNearByShops(shopIds);
            if (nearbyInfos.size() > 0) {
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.setAdapter(new NearbyListAdapter(getContext(), nearbyInfos));
                recyclerView.getAdapter().notifyDataSetChanged();
            }else{
                showAlert(getString(R.string.nearly_info_error));
            }
            progressBar.setVisibility(View.INVISIBLE);
        }
    };


    @Override
    public void onResume() {
        Context context = getContext();
        // Records a page view every time the screen resumes, including returns from other screens.
        new IdentityTracker(context).trackState(
                getActivity(),
                getString(R.string.page_name_shop_near_info),
                new AnalyticsParams());

        super.onResume();
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        showBackButton();
        setActionBarTitle(getString(R.string.myshop_nearby_info_list_title));
    }

    /**
     * 戻る操作：ナビゲーションを一つ戻し、子FragmentManagerのバックスタックを処理する
     */
    @Override
    public boolean handleBackPressed() {
        if (getActivity() != null) {
            NavHostFragment navHost = (NavHostFragment) getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.nav_host_fragment);
            if (navHost != null) {
                // The navigation controller and the nav host's child manager are both popped so
                // that both back stacks drop this screen.
                navHost.getNavController().popBackStack();
                navHost.getChildFragmentManager().popBackStack();
            }
        }
        // Always reports the back press as handled, even when there is no activity or nav host to
        // pop.
        return true;
    }
}
