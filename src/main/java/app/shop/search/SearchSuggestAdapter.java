/*
 * Shows search suggestions as buttons, one per ItemRef. Each bind labels the button and gives it a
 * SearchSuggestClickListener holding the item's type, code and label. On a click, that listener
 * uses this adapter's listener to act on the search fragment.
 */
package app.shop.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ItemRef;

import java.util.List;

import net.velnebex.passport.android.fi.R;

public class SearchSuggestAdapter extends RecyclerView.Adapter {

    /**
     * Has no methods. SearchSuggestClickListener requires the instance to be a
     * SearchFragment.SuggestionHandler and casts it on every click.
     */
    public interface SearchSuggestListener {
    }

    public List<ItemRef> suggestions;
    public Context context;
    public SearchSuggestListener listener;

    public SearchSuggestAdapter(Context context, List<ItemRef> suggestions, SearchSuggestListener listener) {
        this.suggestions = suggestions;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.suggest_recycler, parent, false);
        SearchSuggestHolder holder = new SearchSuggestHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final SearchSuggestHolder h = (SearchSuggestHolder) holder;
        // The label is both the button text and, passed below, the title of any page the click
        // opens.
        h.button.setText(suggestions.get(position).label);
        // The code is passed as the query, and the type decides on click whether this is a
        // category search or a product page.
        h.button.setOnClickListener(new SearchSuggestClickListener(this,
                suggestions.get(position).type,
                suggestions.get(position).code,
                suggestions.get(position).label));
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    /**
     * Caches the suggestion button once per inflated layout.
     */
    public static class SearchSuggestHolder extends RecyclerView.ViewHolder {
        public Button button;

        public SearchSuggestHolder(View view) {
            super(view);
            button = view.findViewById(R.id.suggestion_button);
        }
    }
}
