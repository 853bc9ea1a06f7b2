/*
 * A BottomNavigationView that, after each measure pass, turns off shifting mode and the checked
 * state on every item in its menu view. Any failure while finding or editing the items is
 * swallowed, so measuring still completes.
 */
package net.velnebex.passport.android.view.helper;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.velnebex.passport.android.fi.R;

public class BottomNavigationViewHelper extends BottomNavigationView {

    public BottomNavigationViewHelper(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The lookup runs on every measure and can give null; the loop then throws, and the empty
        // catch ignores it, leaving the items as they are.
        BottomNavigationMenuView bottomPanel = getBottomMenuView();
        try {
            for (int i = 0; i < bottomPanel.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) bottomPanel.getChildAt(i);
                item.setShifting(false);
                item.setChecked(false);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Finds the child with id bottom_navigation inside this view and takes its first child as the
     * menu view, returning null if a cast or the lookup fails.
     */
    private BottomNavigationMenuView getBottomMenuView() {
        BottomNavigationMenuView bottomPanel = null;
        try {
            bottomPanel = (BottomNavigationMenuView)
                ((BottomNavigationView) this.findViewById(R.id.bottom_navigation))
                .getChildAt(0);
        } catch (Exception e) {

        }
        return bottomPanel;
    }
}
