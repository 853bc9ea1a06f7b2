/*
 * Styles a Button that already exists in a RowHolder's view and returns that same button.
 * createButton builds a rounded MaterialShapeDrawable from the holder's alpha value and tints it
 * and the text by the holder's selected flag. It then wraps the shape in a RippleDrawable, sets
 * the text, and makes the button clickable and focusable. The color constants are ARGB ints parsed
 * once when the class loads and shared by every call.
 */
package app.common;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;

import app.model.ui.RowHolder;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * ボタンの作成ファクトリクラスです
 */
public class ButtonFactory {
    public static final int
            translucentRed = Color.parseColor("#DE7F0019"),
            darkRed = Color.parseColor("#8B1A27"),
            darkRedAlt = Color.parseColor("#8B1A27"),
            red = Color.parseColor("#7F0019"),
            white = Color.parseColor("#FFFFFF"),
            translucentWhite = Color.parseColor("#DEFFFFFF"),
            rippleWhite = Color.parseColor("#8AFFFFFF");

    /**
     * ボタンを作成して返します
     *
     * @param rowHolder : ボタン作成のパラメータ
     * @return : ボタンを返す
     */
    public static Button createButton(RowHolder rowHolder) {

        // ボタンの形状設定
        ShapeAppearanceModel.Builder buttonShape = ShapeAppearanceModel.builder();
        // The holder's alpha field is used as the corner radius in pixels, and 0 falls back to 60;
        // so alpha 8 gives 8 px corners and alpha 0 gives 60 px corners.
        float radius = rowHolder.alpha;
        // 値が0でなければその値をそのまま角の丸さにする
        AbsoluteCornerSize corner = radius != 0.0F ?
                new AbsoluteCornerSize(radius)
                : new AbsoluteCornerSize(60.0F);
        buttonShape.setTopLeftCorner(CornerFamily.ROUNDED, corner);
        buttonShape.setTopRightCorner(CornerFamily.ROUNDED, corner);
        buttonShape.setBottomRightCorner(CornerFamily.ROUNDED, corner);
        buttonShape.setBottomLeftCorner(CornerFamily.ROUNDED, corner);

// デフォルト色を設定します
        MaterialShapeDrawable background = new MaterialShapeDrawable();
        background.setShapeAppearanceModel(buttonShape.build());
        background.invalidateSelf();
        background.setPaintStyle(Paint.Style.FILL);
        background.invalidateSelf();
        background.setTint(
                rowHolder.selected ? red : translucentRed
        );

        // The holder's position is used as the view id to look up. A missing id yields null, and
        // the setBackground call below then throws.
        Button button = rowHolder.view.findViewById(rowHolder.position);
        // ColorStateList takes the first matching state set, so enabled buttons ripple in
        // rippleWhite and disabled ones get translucentRed. With a null mask, the ripple is
        // clipped to the rounded background shape.
        button.setBackground(new RippleDrawable(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{}
                },
                new int[]{
                        rippleWhite,
                        translucentRed,
                        darkRed,
                        darkRedAlt,
                        red
                }
        ), background, null));
        button.setTextColor(
                rowHolder.selected ? white : translucentWhite
        );
        button.setText(rowHolder.tag);
        button.setClickable(true);
        button.setFocusable(true);

        return button;
    }
}
