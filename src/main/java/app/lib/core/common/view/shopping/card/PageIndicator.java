package app.lib.core.common.view.shopping.card;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Dots under a ViewPager, one per page, the current one selected. Set pageCount, then setup().
 */
public class PageIndicator {

    public final Context context;
    public final LinearLayout layout;
    public final ViewPager viewPager;
    public final int dotResource;
    public int pageCount;

    public PageIndicator(Context context, LinearLayout layout, ViewPager viewPager, int dotResource) {
        this.context = context;
        this.layout = layout;
        this.viewPager = viewPager;
        this.dotResource = dotResource;
    }

    public void setup() {
        layout.removeAllViews();
        int margin = (int) (4 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < pageCount; i++) {
            ImageView dot = new ImageView(context);
            dot.setImageResource(dotResource);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            layout.addView(dot, params);
        }
        select(viewPager.getCurrentItem());
        // The caller makes a new indicator for the same pager on every refresh, so the listener
        // left by an earlier setup is cleared from the pager first.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    public final void select(int position) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setSelected(i == position);
        }
    }
}
