/*
 * Recycler view holder for a delivery item row with a delete checkbox. It caches the image and its
 * spinner, the material name, title, color, size and count labels, the checkbox and the whole-row
 * base. No listener or checked state is set here, so whoever binds the holder sets the checkbox
 * state and handles its changes.
 */
package app.delivery.holder;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import net.velnebex.passport.android.fi.R;

/**
 * 商品ホルダークラス
 * 削除チェックボックス付きの商品行です
 */
public class DeliveryItemHolder extends RecyclerView.ViewHolder {
    public AppCompatImageView deliveryImage;
    public ProgressBar deliveryImageLoading;
    public TextView materialName;
    public TextView itemTitle;
    public TextView colorLabel;
    public TextView sizeLabel;
    public TextView countLabel;
    public AppCompatCheckBox deleteCheck;
    public ConstraintLayout itemBase;
    /**
     * It differs from DeliveryItemSimpleHolder only by the deleteCheck lookup. A layout used with
     * it must also contain that checkbox id, or the field stays null.
     */
    public DeliveryItemHolder(View view) {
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
        // 個数ラベル
        countLabel = view.findViewById(R.id.delivery_list_item_count_label);
        // 削除チェックボックス
        deleteCheck = view.findViewById(R.id.delivery_list_delete_check);
        // 商品全体ベース
        itemBase = view.findViewById(R.id.delivery_list_item_base);
    }
}
