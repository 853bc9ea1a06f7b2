/*
 * Fills the recommended-shop list after its request completes, working directly on the fragment's
 * recommendedShops and favoriteStores, which must already be populated; the response data is not
 * read. On error or failure it hides the recycler and shows the no-shop view. On success it flags
 * recommended shops that match a favourite store and trims the list to five entries. It then sets
 * up the recycler with a divider, a linear layout and a FollowShopAdapter using the fragment's
 * follow and recommend listeners.
 */
package shopsearch.listeners;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.api.PagedLoader;
import app.coupon.decor.CartDividerDecoration;
import app.shop.checkin.FollowShopAdapter;

import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONObject;

public class ShopSearchSuccessCallback implements PagedLoader.LoadListener {
    public final ShopSearchFragment fragment;

    public ShopSearchSuccessCallback(ShopSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(int statusCode) {
        fragment.followShopRecommendRecycler.setVisibility(View.GONE);
        fragment.followShopRecommendNoShop.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFail(PagedLoader<?> loader) {
        fragment.followShopRecommendRecycler.setVisibility(View.GONE);
        fragment.followShopRecommendNoShop.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(JSONObject data) {
        int i = 0;
        // Matching is by shopCode equality, and index i tracks the current shop so its favorite
        // field can be set to "1". The inner break stops at the first matching store, and
        // unmatched shops keep their existing value.
        for (Shop recommendedShop : fragment.recommendedShops) {
            for (FavoriteStore favoriteStore : fragment.favoriteStores) {
                if (favoriteStore.shopCode.equals(recommendedShop.shopCode)) {
                    fragment.recommendedShops.get(i).favorite = "1";
                    break;
                }
            }
            i++;
        }

        // Removes entries from the end: with 8 shops, counter starts at 7 and indexes 7, 6 and 5
        // are removed, leaving entries 0 to 4 in their original order.
        if (fragment.recommendedShops.size() > 5) {
            int counter = fragment.recommendedShops.size() - 1;
            while (fragment.recommendedShops.size() > 5) {
                fragment.recommendedShops.remove(counter);
                counter--;
            }
        }

        fragment.followShopRecommendNoShop.setVisibility(View.GONE);
        fragment.followShopRecommendRecycler.setVisibility(View.VISIBLE);
        fragment.followShopRecommendRecycler.setHasFixedSize(true);
        fragment.followShopRecommendRecycler.setNestedScrollingEnabled(false);
        fragment.followShopRecommendRecycler.addItemDecoration(new CartDividerDecoration(fragment.getResources()));
        fragment.followShopRecommendRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
        fragment.recommendedShops.size();
        // The adapter gets the same list object that was just flagged and trimmed, so those
        // changes are what it shows.
        fragment.followShopRecommendRecycler.setAdapter(new FollowShopAdapter(fragment.getContext(), fragment.recommendedShops, fragment.followListener, fragment.recommendListener));
        fragment.followShopRecommendRecycler.getAdapter().notifyDataSetChanged();
    }
}
