/*
 * Asks the user to confirm adding one favourite product to the delivery list, and on confirmation
 * hands the product's jan and addDate to SendRequestClickListener.
 */
package app.delivery;

import android.app.AlertDialog;
import android.view.View;

import net.velnebex.passport.android.fi.R;

/**
 * 配送リストに追加をタップされた場合に呼ばれるクリックリスナー
 */
public class ProductDeliveryClickListener implements View.OnClickListener {

    /**
     * クリック対象の位置
     */
    public final int position;

    public final FavoriteProductAdapter adapter;

    public ProductDeliveryClickListener(FavoriteProductAdapter setFavoriteProductAdapter, int position) {
        this.adapter = setFavoriteProductAdapter;
        this.position = position;
    }

    /*
     * 配送リスト追加の確認ダイアログを表示する
     */
    @Override
    public void onClick(View v) {
        // Both values are read from the adapter's list at tap time, using the position captured at
        // bind, so they follow whichever product sits there now.
        String jan = adapter.products.get(position).jan;
        String date = adapter.products.get(position).addDate;
        AlertDialog.Builder addList =new AlertDialog.Builder(adapter.context);
        addList.setMessage(adapter.context.getString(R.string.add_delivery_list_message))
                .setCancelable(true)
                .setPositiveButton(adapter.context.getString(R.string.add_delivery_list_ok), new SendRequestClickListener(adapter, jan, date))
                .setNegativeButton(adapter.context.getString(R.string.add_delivery_list_cancel), null);
        addList.create().show();

    }

}
