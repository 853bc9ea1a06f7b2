/*
 * Drives the outer list of the my shop screen, where each row is one section holding its own
 * nested RecyclerView. getItemViewType maps a row position to a fixed section. onCreateViewHolder
 * picks the grandchild layout for the two follow-shop sections and the child layout for the rest.
 * onBindViewHolder dispatches on the holder's view type to set up the nested list and give it a
 * newly built inner adapter. All sections read from the one shared HomeContent, so update()
 * re-binds every row from its current lists.
 */
package app.myshop.home;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.home.HomeContent;
import app.myshop.holder.MyShopChildHolder;
import app.myshop.holder.MyShopGrandchildHolder;

import net.velnebex.passport.android.fi.R;

/**
 * @description Initialize 5 items on myshop screen
 * @see MyShopViewType For detail 5 types of sub view
 * <ul>
 *     <li>UPPER_ARTICLE : Upper news</li>
 *     <li>FOLLOW_SHOP_NEARBY_INFO : Follow shop nearby info</li>
 *     <li>FOLLOW_SHOP_EVENT : Follow shop event</li>
 *     <li>LOWER_ARTICLE : Lower news</li>
 *     <li>BOTTOM_VIEW : Bottom footer</li>
 * </ul>
 */
public class MyShopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public HomeContent myShop;
    public Activity activity;

    /**
     * The last holder bound for the lower article row; it stays null until that row has been bound
     * once.
     */
    public MyShopChildHolder lowerArticleHolder;

    /**
     * Constructor
     *
     * @param context  The context
     * @param activity The activity contain this adapter
     * @param shop     The content of the my shop screen
     */
    public MyShopAdapter(Context context, Activity activity, HomeContent shop) {
        this.context = context;
        this.activity = activity;
        this.myShop = shop;
    }

    /**
     * Binds every section again with the current content.
     */
    public void update() {
        // Each rebind builds new inner adapters from myShop, so changes to its lists show after
        // this call.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The row count follows the size of slots only. Example: 5 slots give one row per section;
        // 3 slots give only upper news, nearby info and events; 7 slots put footers at positions
        // 4, 5 and 6.
        return this.myShop.slots.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every branch below overwrites this initial value, and any position of 4 or more falls to
        // BOTTOM_VIEW.
        MyShopViewType type = MyShopViewType.UPPER_ARTICLE;
        if (position == 0) {
            type = MyShopViewType.UPPER_ARTICLE;
        } else if (position == 1) {
            type = MyShopViewType.FOLLOW_SHOP_NEARBY_INFO;
        } else if (position == 2) {
            type = MyShopViewType.FOLLOW_SHOP_EVENT;
        } else if (position == 3) {
            type = MyShopViewType.LOWER_ARTICLE;
        } else {
            type = MyShopViewType.BOTTOM_VIEW;
        }
        return type.getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder httpRecyclerHolder;
        // Both follow-shop sections share the grandchild layout, while the upper, lower and bottom
        // sections share the child layout.
        if (MyShopViewType.FOLLOW_SHOP_NEARBY_INFO.getViewType() == viewType ||
                MyShopViewType.FOLLOW_SHOP_EVENT.getViewType() == viewType) {
            View innerLayout = LayoutInflater.from(context).inflate(
                    R.layout.my_shop_grandchild_recycler, parent, false);
            final MyShopGrandchildHolder holder = new MyShopGrandchildHolder(innerLayout);
            httpRecyclerHolder = holder;
        } else {
            View innerLayout = LayoutInflater.from(context).inflate(
                    R.layout.my_shop_child_recycler, parent, false);
            final MyShopChildHolder holder = new MyShopChildHolder(innerLayout);
            httpRecyclerHolder = holder;
        }
        return httpRecyclerHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (MyShopViewType.UPPER_ARTICLE.getViewType() == holder.getItemViewType()) {
            MyShopChildHolder myShopHolder = (MyShopChildHolder) holder;
            myShopHolder.childRecycler.setHasFixedSize(true);
            // Nested scrolling is off so this grid scrolls along with the outer list, and the
            // layout manager below gives it two columns.
            myShopHolder.childRecycler.setNestedScrollingEnabled(false);
            myShopHolder.childRecycler.setLayoutManager(new GridLayoutManager(this.context, 2));
            // header is handed over as the news handler, and NewsClickListener later casts it to
            // MyShopFragment.NewsClickHandler.
            myShopHolder.childRecycler.setAdapter(new NewsAdapter(this.context, this.myShop.news,
                    this.myShop.header));

        } else if (MyShopViewType.FOLLOW_SHOP_NEARBY_INFO.getViewType() == holder.getItemViewType()) {
            MyShopGrandchildHolder myShopHolder = (MyShopGrandchildHolder) holder;
            myShopHolder.grandchildRecycler.setHasFixedSize(true);
            myShopHolder.grandchildRecycler.setNestedScrollingEnabled(false);
            myShopHolder.grandchildRecycler.setLayoutManager(new LinearLayoutManager(context));
            // The flag picks the section: true gives nearby info here, and false gives events
            // below.
            myShopHolder.grandchildRecycler.setAdapter(new NearbyInfoSection(context, this.myShop, true));

        } else if (MyShopViewType.FOLLOW_SHOP_EVENT.getViewType() == holder.getItemViewType()) {
            MyShopGrandchildHolder myShopHolder = (MyShopGrandchildHolder) holder;
            myShopHolder.grandchildRecycler.setHasFixedSize(true);
            myShopHolder.grandchildRecycler.setNestedScrollingEnabled(false);
            myShopHolder.grandchildRecycler.setLayoutManager(new LinearLayoutManager(context));
            myShopHolder.grandchildRecycler.setAdapter(new NearbyInfoSection(context, this.myShop, false));

        } else if (MyShopViewType.LOWER_ARTICLE.getViewType() == holder.getItemViewType()) {
            MyShopChildHolder myShopHolder = (MyShopChildHolder) holder;
            this.lowerArticleHolder = myShopHolder;
            // Copies the declared layout height of nav_host_fragment, not its measured height. The
            // activity must contain that view, or findViewById returns null and this call throws.
            int heightPx = this.activity.findViewById(R.id.nav_host_fragment)
                    .getLayoutParams().height;
            // get layout parameter
            ViewGroup.LayoutParams params = myShopHolder.childRecycler.getLayoutParams();
            params.height = heightPx;
            myShopHolder.childRecycler.setLayoutParams(params);
            myShopHolder.childRecycler.setHasFixedSize(false);
            // Unlike the other sections, size is not fixed and nested scrolling is on, so this
            // grid scrolls inside the borrowed height.
            myShopHolder.childRecycler.setNestedScrollingEnabled(true);
            myShopHolder.childRecycler.setLayoutManager(new GridLayoutManager(this.context, 2));
            myShopHolder.childRecycler.setAdapter(new NewsAdapter(this.context, this.myShop.featuredNews,
                    this.myShop.header));

        } else if (MyShopViewType.BOTTOM_VIEW.getViewType() == holder.getItemViewType()) {
            MyShopChildHolder myShopHolder = (MyShopChildHolder) holder;
            myShopHolder.childRecycler.setHasFixedSize(true);
            myShopHolder.childRecycler.setNestedScrollingEnabled(false);
            myShopHolder.childRecycler.setLayoutManager(new LinearLayoutManager(context));
            // The footer row gets the one-item BottomFooterAdapter.
            myShopHolder.childRecycler.setAdapter(new BottomFooterAdapter(this.context));
        }
    }
}
