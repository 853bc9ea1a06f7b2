/*
 * Recycler view holder for a My Shop article card. It caches the card image and its loading
 * spinner, the category, title and term texts, and the card base.
 */
package app.myshop.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.velnebex.passport.android.fi.R;

/**
 * アーティクルホルダー
 */
public class MyShopArticleHolder extends RecyclerView.ViewHolder {
    public ImageView articleImage;
    public ProgressBar articleImageLoading;
    public TextView articleCategory;
    public TextView articleTitle;
    public TextView articleTerm;
    public LinearLayout articleBase;
    /**
     * Lookups happen once per holder, so binding code only sets content; an id absent from the
     * layout leaves its field null.
     */
    public MyShopArticleHolder(View view) {
        super(view);
        articleImage = view.findViewById(R.id.myshop_article_card_image);
        articleImageLoading = view.findViewById(R.id.myshop_article_card_image_loading);
        articleCategory = view.findViewById(R.id.myshop_article_card_category);
        articleTitle = view.findViewById(R.id.myshop_article_card_title);
        articleTerm = view.findViewById(R.id.myshop_article_card_term);
        articleBase = view.findViewById(R.id.myshop_article_card_base);
    }
}
