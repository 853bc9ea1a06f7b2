/*
 * Recycler view holder caching a nested RecyclerView and a progress bar from the row view; it sets
 * no adapter or layout manager on the nested list.
 */
package app.myshop.holder;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import net.velnebex.passport.android.fi.R;

/**
 * 子リストとローディングを持つホルダー
 */
public class MyShopChildHolder extends RecyclerView.ViewHolder {
    public RecyclerView childRecycler;
    public ProgressBar loadingBar;
    public MyShopChildHolder(View view) {
        super(view);
        childRecycler = view.findViewById(R.id.my_shop_child_recycler);
        loadingBar = view.findViewById(R.id.article_loading);
    }
}
