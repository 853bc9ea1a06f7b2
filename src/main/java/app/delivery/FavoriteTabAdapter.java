package app.delivery;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import b.n.d.a0;

import net.velnebex.passport.android.fi.R;

/**
 * Tab adapter
 */
public class FavoriteTabAdapter extends a0 {

    public CharSequence[] tabTitles;
    public Context context;

    public FavoriteTabAdapter(final FragmentManager fm, final Context context) {
        super(fm);
        this.context = context;

        // The order of these titles sets the tab order. getCount follows this array, so there are
        // always three tabs.
        tabTitles = new CharSequence[]{context.getString(R.string.favorite_tab_name_product),
                this.context.getString(R.string.favorite_tab_name_event), this.context.getString(
                R.string.favorite_tab_name_article)};
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    /**
     * The position must be 0 to 2, or the array index throws.
     */
    @Override
    public CharSequence getPageTitle(final int position) {

        return tabTitles[position].toString();
    }

}
