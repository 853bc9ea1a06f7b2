/*
 * Pages three favorite tabs. Their titles are read from string resources once, at construction.
 * getItem returns the fragments in the same product, event, article order as the titles. getCount
 * follows the title array length, so the pager asks only for positions 0 to 2.
 */
package app.delivery;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.favorite.FavoriteTabArticleFragment;
import net.velnebex.passport.android.view.fragment.favorite.FavoriteTabEventFragment;
import net.velnebex.passport.android.view.fragment.favorite.FavoriteTabProductFragment;

/**
 * Tab adapter
 */
public class FavoriteTabAdapter extends FragmentPagerAdapter {

    public CharSequence[] tabTitles;
    public Context context;

    public FavoriteTabAdapter(final FragmentManager fm, final Context context) {
        super(fm);
        this.context = context;

        // The titles are fixed here, so a later change of language is not reflected until a new
        // adapter is built.
        tabTitles = new CharSequence[]{context.getString(R.string.favorite_tab_name_product),
                this.context.getString(R.string.favorite_tab_name_event), this.context.getString(
                R.string.favorite_tab_name_article)};
    }

    /**
     * One tab fragment per title, in the same order: product, event, article.
     */
    @Override
    public Fragment getItem(final int position) {
        // Any position other than 1 or 2, including 0, falls through to the product fragment.
        if (position == 1) {
            return new FavoriteTabEventFragment();
        } else if (position == 2) {
            return new FavoriteTabArticleFragment();
        }
        return new FavoriteTabProductFragment();
    }

    @Override
    public int getCount() {
        // Three titles give three pages, so getItem and getPageTitle only see positions 0, 1 and
        // 2.
        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(final int position) {

        // A position outside 0 to 2 would throw ArrayIndexOutOfBoundsException.
        return tabTitles[position].toString();
    }

}
