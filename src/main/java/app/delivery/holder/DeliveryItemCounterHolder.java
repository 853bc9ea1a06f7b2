/*
 * Recycler view holder for a delivery item row with quantity controls. The constructor caches the
 * item image and its loading spinner, the material name, title, color and size labels, the count
 * text, and the minus and plus buttons. It attaches no listeners and holds no count, so whoever
 * binds it must wire the buttons and update itemCount.
 */
package app.delivery.holder;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import net.velnebex.passport.android.fi.R;

/**
 * 商品ホルダークラス
 * 個数の増減ボタン付きの商品行です
 */
public class DeliveryItemCounterHolder extends RecyclerView.ViewHolder {
    public AppCompatImageView deliveryImage;
    public ProgressBar deliveryImageLoading;
    public TextView materialName;
    public TextView itemTitle;
    public TextView colorLabel;
    public TextView sizeLabel;
    public TextView itemCount;
    public AppCompatImageButton minusCounter;
    public AppCompatImageButton plusCounter;
    /**
     * The image, name, title, color and size ids here are the same ones DeliveryItemHolder and
     * DeliveryItemSimpleHolder look up.
     */
    public DeliveryItemCounterHolder(View view) {
        super(view);
        // 商品画像
        deliveryImage = view.findViewById(R.id.delivery_list_item_image);
        // 商品画像ローディング
        deliveryImageLoading = view.findViewById(R.id.delivery_list_item_loading_image);
        // 商品番号
        materialName = view.findViewById(R.id.delivery_list_item_material_name);
        // 商品名
        itemTitle = view.findViewById(R.id.delivery_list_item_title);
        // カラーラベル
        colorLabel = view.findViewById(R.id.delivery_list_item_color_label);
        // サイズラベル
        sizeLabel = view.findViewById(R.id.delivery_list_item_size_label);
        // 個数表示
        itemCount = view.findViewById(R.id.item_count);
        // マイナスボタン
        minusCounter = view.findViewById(R.id.item_minus_counter);
        // プラスボタン
        plusCounter = view.findViewById(R.id.item_plus_counter);
    }
}
