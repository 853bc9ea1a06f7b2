/*
 * Builds one section of the my shop screen as a single row holding a horizontal list of either
 * nearby info or events, as chosen by the constructor flag. Each bind sets the row's label and
 * wires its "more" button. It hides both when the chosen list in the shared HomeContent is null or
 * empty, then puts a NearbyDigestAdapter or an EventAdapter on the inner list. The nearby "more"
 * button opens one followed shop's page directly or else the list screen, while the event "more"
 * button opens the event list web page through MyShopFragment.
 */
package app.myshop.home;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.home.HomeContent;
import app.myshop.holder.MyShopGrandchildHolder;
import app.page.WebUrlUtil;

import myshop.nav.ActionMyShopFragmentToMyShopNearbyInfoListFragment;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.myshop.ShopNearbyInfo;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.myshop.MyShopFragment;

/**
 * @description Horizontal display of nearby or event info
 * <ul>
 *     <li>Nearby Info of follow shop</li>
 *     <li>Event Info of follow shop</li>
 * </ul>
 **/
public class NearbyInfoSection extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public HomeContent shopData;
    /**
     * True selects nearby info and false selects events; it is set once in the constructor.
     */
    public boolean nearbyInfo;

    /**
     * Constructor
     *
     * @param context
     * @param myShop
     * @param nearby  TRUE : Nearby Info of follow shop ; FALSE : Event Info
     */
    public NearbyInfoSection(Context context, HomeContent myShop, boolean nearby) {
        this.context = context;
        this.shopData = myShop;
        this.nearbyInfo = nearby;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyShopGrandchildHolder myShopHolder = (MyShopGrandchildHolder) holder;

        myShopHolder.grandchildRecycler.setHasFixedSize(true);
        myShopHolder.grandchildRecycler.setNestedScrollingEnabled(false);
        // The inner list runs horizontally in adapter order and is built with the inner
        // RecyclerView's own context.
        myShopHolder.grandchildRecycler.setLayoutManager(new LinearLayoutManager(
                myShopHolder.grandchildRecycler.getContext(), LinearLayoutManager.HORIZONTAL, false));
        if (nearbyInfo) {
            myShopHolder.textLabel.setText(this.context.getString(R.string.myshop_nearby_info_label));

            // The listener is replaced on every bind, so a recycled holder always carries this
            // section's handler.
            myShopHolder.moreLookingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View parentView) {
                    // shopData.promotion must be a MyShopFragment.NearbyInfoHandler, or the cast
                    // throws. The fragment reached through the handler supplies the followed stores.
                    MyShopFragment.NearbyInfoHandler handler =
                            (MyShopFragment.NearbyInfoHandler) shopData.promotion;
                    // When getFavoriteStores() returns null, the click does nothing.
                    if (handler.fragment.favoriteStoreManager.getFavoriteStores() != null) {
                        // A single followed shop opens its nearby info page directly
                        if (handler.fragment.favoriteStoreManager.getFavoriteStores().size() == 1) {
                            Context fragmentContext = handler.fragment.getContext();
                            String shopId = handler.fragment.favoriteStoreManager
                                    .getFavoriteStores().get(0).shopCode;
                            StringBuilder builder = new StringBuilder();
                            // A detached fragment returns a null context. These checks throw
                            // IllegalArgumentException before any string lookup, and they also
                            // reject an empty shop code.
                            if (fragmentContext == null) {
                                throw new IllegalArgumentException("parameter context must to be set");
                            }
                            if (TextUtils.isEmpty(shopId)) {
                                throw new IllegalArgumentException("parameter shopId must to be set");
                            }
                            // The URL is the corporate domain, then the locale path, then the
                            // nearby info path, then the shop code, with no separators added here.
                            builder.append(fragmentContext.getString(R.string.url_corporate_domain));
                            builder.append(WebUrlUtil.getLocalePath(fragmentContext));
                            builder.append(fragmentContext.getString(R.string.url_shop_near_by_info));
                            builder.append(shopId);
                            builder.toString();
                            String url = builder.toString();
                            // The first favorite store's name titles the web view, and the URL is
                            // passed twice, as in the other click listeners.
                            Intent intent = WebViewActivity.newWebViewIntent(handler.fragment.getContext(), url,
                                    handler.fragment.favoriteStoreManager.getFavoriteStores().get(0).shopName,
                                    url);
                            handler.fragment.getContext().startActivity(intent);
                        } else {
                            // Zero stores, or two or more, open the nearby info list screen with
                            // the fragment's storeIds.
                            ShopNearbyInfo info = new ShopNearbyInfo(handler.fragment.storeIds);
                            // The NavController is found from the fragment's rootView, and the
                            // action carries the info with a null second argument.
                            Navigation.findNavController(handler.fragment.rootView)
                                    .navigate(new ActionMyShopFragmentToMyShopNearbyInfoListFragment(info, null));
                        }
                    }
                }
            });

            // Hide the title and the more button when there is no nearby info
            if (shopData.nearbyStores == null || shopData.nearbyStores.size() == 0) {
                myShopHolder.textLabel.setVisibility(View.GONE);
                myShopHolder.moreLookingButton.setVisibility(View.GONE);
            } else {
                // Show nearby info
                myShopHolder.textLabel.setVisibility(View.VISIBLE);
                myShopHolder.moreLookingButton.setVisibility(View.VISIBLE);
            }
            // The nearbyStores list goes to NearbyDigestAdapter whether or not the label and
            // button were hidden above.
            myShopHolder.grandchildRecycler.setAdapter(new NearbyDigestAdapter(this.context,
                    this.shopData.nearbyStores));

        } else {
            myShopHolder.textLabel.setText(this.context.getString(R.string.myshop_event_info_label));

            myShopHolder.moreLookingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View parentView) {
                    // shopData.banner must be a MyShopFragment.EventInfoHandler, or this cast
                    // throws ClassCastException.
                    MyShopFragment fragment = ((MyShopFragment.EventInfoHandler) shopData.banner).fragment;
                    Context fragmentContext = fragment.getContext();
                    StringBuilder builder = new StringBuilder();
                    // Only the context is checked here, because the event list URL carries no shop
                    // code.
                    if (fragmentContext == null) {
                        throw new IllegalArgumentException("parameter context must to be set");
                    }
                    // The URL is the corporate domain, then the locale path, then the event list
                    // path.
                    builder.append(fragmentContext.getString(R.string.url_corporate_domain));
                    builder.append(WebUrlUtil.getLocalePath(fragmentContext));
                    builder.append(fragmentContext.getString(R.string.url_event_list));
                    builder.toString();
                    // Opening the page is left to MyShopFragment.navigateToWebView, which gets the
                    // fragment and the built URL.
                    MyShopFragment.navigateToWebView(fragment, builder.toString());
                }
            });

            // Hide the title and the more button when there is no event
            if (shopData.events == null || shopData.events.size() == 0) {
                myShopHolder.textLabel.setVisibility(View.GONE);
                myShopHolder.moreLookingButton.setVisibility(View.GONE);
            } else {
                myShopHolder.textLabel.setVisibility(View.VISIBLE);
                myShopHolder.moreLookingButton.setVisibility(View.VISIBLE);
            }
            // Likewise, the events list goes to EventAdapter even when the label and button are
            // hidden.
            myShopHolder.grandchildRecycler.setAdapter(new EventAdapter(this.context,
                    this.shopData.events));
        }
    }

    @Override
    public int getItemCount() {
        // Always one row: the whole section, whose items live in the inner horizontal list.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This is the same grandchild layout MyShopAdapter inflates for this section's row, so
        // that row nests a second grandchild holder.
        View view = LayoutInflater.from(context).inflate(
                R.layout.my_shop_grandchild_recycler, parent, false);
        return new MyShopGrandchildHolder(view);
    }
}
