/*
 * Supplies exactly one row, the bottom footer. onCreateViewHolder inflates the footer layout into
 * a MyShopFooterHolder, and onBindViewHolder only makes its footer view visible. MyShopAdapter
 * uses it for its bottom section.
 */
package app.myshop.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.myshop.holder.MyShopFooterHolder;

import net.velnebex.passport.android.fi.R;

/**
 * Adapter class showing the bottom footer view
 */
public class BottomFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;

    /**
     * Constructor
     *
     * @param context
     */
    public BottomFooterAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyShopFooterHolder myShopFooterHolder = (MyShopFooterHolder) holder;
        // Visibility is set on every bind, so a recycled holder always shows the footer.
        myShopFooterHolder.footerView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // The count is fixed at one, because the adapter holds no data list.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.bottom_footer_view, parent, false);
        return new MyShopFooterHolder(view);
    }
}
