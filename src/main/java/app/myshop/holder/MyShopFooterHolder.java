/*
 * Recycler view holder caching only the row's footer layout, with no other state or behavior.
 */
package app.myshop.holder;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import net.velnebex.passport.android.fi.R;

/**
 * フッターホルダー
 */
public class MyShopFooterHolder extends RecyclerView.ViewHolder {
    public ConstraintLayout footerView;
    public MyShopFooterHolder(View view) {
        super(view);
        footerView = view.findViewById(R.id.bottom_footer_view);
    }
}
