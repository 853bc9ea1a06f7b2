/*
 * Runs a suggestion tap on the search fragment reached through the adapter's listener. A category
 * suggestion starts a category search, and any other type opens a product page.
 */
package app.shop.search;

import android.view.View;

import app.model.ItemRef;

import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.search.SearchFragment;

public class SearchSuggestClickListener implements View.OnClickListener {

    public final SearchSuggestAdapter adapter;
    public final int type;
    public final String query;
    public final String title;

    public SearchSuggestClickListener(SearchSuggestAdapter adapter, int type, String query, String title) {
        this.adapter = adapter;
        this.type = type;
        this.query = query;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        // Only the CATEGORY kind's type value is compared; every other value goes to the product
        // branch.
        if (ItemRef.ItemKind.CATEGORY.getType() == type) {
            SearchFragment.SuggestionHandler handler = (SearchFragment.SuggestionHandler) adapter.listener;
            // Focus leaves the search view before the search runs, in both branches.
            handler.fragment.searchView.clearFocus();
            SearchFragment.searchCategory(handler.fragment, query);
        } else {
            SearchFragment.SuggestionHandler handler = (SearchFragment.SuggestionHandler) adapter.listener;
            handler.fragment.searchView.clearFocus();
            // The code is given as the query and the label as the title, with null as the last
            // argument.
            handler.fragment.getContext().startActivity(WebViewActivity.newMultipleChoiceProductIntent(handler.fragment.getContext(), query, title, null));
        }
    }
}
