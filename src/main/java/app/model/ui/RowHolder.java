/*
 * Plain holder for a list row's view, position, tag and selection state. alpha starts at 0, and no
 * constructor argument sets it.
 */
package app.model.ui;

import android.view.View;

public class RowHolder {

    public View view;
    public int position;
    public float alpha = 0.0f;
    public String tag;
    public boolean selected = false;

    public RowHolder(View view, int position, String tag, boolean selected) {
        this.view = view;
        this.position = position;
        this.tag = tag;
        this.selected = selected;
    }
}
