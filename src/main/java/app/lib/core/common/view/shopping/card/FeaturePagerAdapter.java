/*
 * A ViewPager adapter in which each page is a plain ImageView. instantiateItem creates the
 * ImageView, adds it to the container and returns that same view as the page key. isViewFromObject
 * compares by identity and destroyItem removes the view again. An article with no detail URL gets
 * no click listener.
 */
package app.lib.core.common.view.shopping.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import app.image.ImageLoader;
import net.velnebex.passport.android.model.shopping.SpecialArticle;
import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * One page per special article: its image, and a tap opens its detail page.
 */
public class FeaturePagerAdapter extends PagerAdapter {

    public List<SpecialArticle> items;
    public Context context;

    public FeaturePagerAdapter(Context context, List<SpecialArticle> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the very view it added as the
        // page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final SpecialArticle article = items.get(position);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // No progress view is passed for these pages.
        ImageLoader.displayImageNoPlaceholder(context, article.imageUrl, image, null);
        if (!TextUtils.isEmpty(article.detailUrl)) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No title is passed (null), unlike ServiceAdapter, which passes the banner
                    // title.
                    context.startActivity(WebViewActivity.newWebViewIntent(context, article.detailUrl, null, article.detailUrl));
                }
            });
        }
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because every key that instantiateItem returns is the ImageView it added.
        container.removeView((View) object);
    }
}
