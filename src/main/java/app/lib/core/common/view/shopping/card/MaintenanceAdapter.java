/*
 * Plain list adapter. Each row is a TextView built in code, with the same padding on all four
 * sides and red text, and it is bound to the message string at its position. The list is held by
 * reference.
 */
package app.lib.core.common.view.shopping.card;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.velnebex.passport.android.fi.R;

/**
 * One text row per maintenance message.
 */
public class MaintenanceAdapter extends RecyclerView.Adapter {

    public List<String> items;
    public Context context;

    public MaintenanceAdapter(Context context, List<String> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(context);
        // The free-area margin dimension is reused here as the padding on every side.
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.free_area_recycler_margin);
        text.setPadding(padding, padding, padding, padding);
        text.setTextColor(context.getResources().getColor(R.color.button_red));
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(text) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(items.get(position));
    }

    @Override
    public int getItemCount() {
        // The row count follows the held list, so changes to it show only after the adapter is
        // notified.
        return items.size();
    }
}
