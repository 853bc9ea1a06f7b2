/*
 * Center content of a pie chart that shows a mile total. The constructor inflates the layout and
 * applies a condensed font from assets to both the label and the value. setViewSize then scales
 * the square area, the text offsets and the text sizes from one size value. In layout editor
 * previews inflation is skipped, so the lookups in the other methods find no views there.
 */
package net.velnebex.passport.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.model.Account;

import java.util.Locale;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;

public class InnerPieChartContentView extends FrameLayout {

    public int viewSize;

    public InnerPieChartContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            return;
        }

        LayoutInflater.from(context).inflate(R.layout.view_inner_pie_chart_content, this, true);
        // The font is loaded from assets again on each construction.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "HelveticaNeueLTPro-Cn.ttf");
        TextView mileHeaderText = (TextView) findViewById(R.id.muji_mile_label);
        mileHeaderText.setTypeface(font);
        TextView mileVal = (TextView) findViewById(R.id.muji_mile);
        mileVal.setTypeface(font);
    }

    public void setAccount(Account account) {
    }

    public void setCurrentMile(int mile) {
        TextView textView = (TextView) findViewById(R.id.muji_mile);
        // While the application's isInitialized flag is true, the "none" string is shown;
        // otherwise the mile is formatted with grouping, so 12345 becomes "12,345".
        textView.setText(MujiApplication.instance.isInitialized ? getContext().getString(R.string.muji_mile_none) :
                String.format(Locale.JAPAN, "%,d", mile));
    }

    public View getInnerContentArea() {
        return findViewById(R.id.inner_content_area);
    }

    /**
     * Example: viewSize 400 makes the inner area 400x400, shifts the label down 96px and the value
     * down 148px, and sets the value to 80px text and the label to 30px text.
     */
    public void setViewSize(int viewSize) {
        this.viewSize = viewSize;
        getInnerContentArea().getLayoutParams().width = viewSize;
        getInnerContentArea().getLayoutParams().height = viewSize;
        findViewById(R.id.muji_mile_label).setTranslationY(this.viewSize * 0.24f);
        findViewById(R.id.muji_mile).setTranslationY(this.viewSize * 0.37f);
        ((TextView) findViewById(R.id.muji_mile)).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.viewSize * 0.2f);

        // Reads back the pixel size just set, so the label stays at 37.5% of the value's text
        // size.
        float textSize = ((TextView) findViewById(R.id.muji_mile)).getTextSize();
        ((TextView) findViewById(R.id.muji_mile_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.375f);
    }

}
