/*
 * Recycler view holder for a section with a heading text, a more-button and a nested RecyclerView,
 * all looked up once at construction. No click listener or adapter is attached here.
 */
package app.myshop.holder;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import net.velnebex.passport.android.fi.R;

/**
 * 見出し・もっと見るボタン・孫リストを持つホルダー
 */
public class MyShopGrandchildHolder extends RecyclerView.ViewHolder {
    public TextView textLabel;
    public AppCompatButton moreLookingButton;
    public RecyclerView grandchildRecycler;
    public MyShopGrandchildHolder(View view) {
        super(view);
        textLabel = view.findViewById(R.id.text_label);
        moreLookingButton = view.findViewById(R.id.more_looking_button);
        grandchildRecycler = view.findViewById(R.id.my_shop_grandchild_recycler);
    }
}
