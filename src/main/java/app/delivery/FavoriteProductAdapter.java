/*
 * Binds favourite products to recycled cards and handles the replies to delete, add-to-cart and
 * add-to-delivery-list actions. Each bind fills the texts, the optional size, colour and date
 * lines, and a stock label chosen from the product's flags. It also sets the card, delivery,
 * delete and cart controls according to whether the item is still handled and whether it may go
 * into the cart. deleteCallback removes pendingProduct from the list and notifies the fragment's
 * RecyclerView; addCallback and addDeliveryCallback only show messages. Successes are shown as
 * untitled messages and errors mostly as titled alerts.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ItemRequest;
import app.api.ResponseCallback;
import app.image.ImageLoader;
import app.util.AppUtils;

import java.util.List;
import java.util.Locale;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.FavoriteProduct;
import net.velnebex.passport.android.view.fragment.favorite.FavoriteTabProductFragment;

import org.json.JSONObject;

public class FavoriteProductAdapter extends RecyclerView.Adapter {

    /*
     * 削除した項目の位置
     */
    public static int pendingDeletePosition = -1;

    /**
     * Has no methods; deleteCallback casts the listener field to
     * FavoriteTabProductFragment.ProductDeleteHandler, so it must hold one before a successful
     * delete.
     */
    public interface ProductListener {
    }

    public Context context;
    public ProductListener listener;
    /*
     * お気に入り商品の一覧
     */
    public List<FavoriteProduct> products;

    /*
     * 削除中のお気に入り商品
     */
    public FavoriteProduct pendingProduct;

    /**
     * Finds each card's views once at inflation, so binds on recycled cards only change contents.
     */
    public static class FavoriteProductViewHolder extends RecyclerView.ViewHolder {

        public TextView addDeliveryView, categoryView, titleView, sizeView, colorView, createdView, stockView;
        public Button deleteButton, addButton;
        public LinearLayout baseLayout;
        public ImageView imageView;
        public ProgressBar imageLoadingView;
        /**
         * Read from the layout before any bind changes it, so a recycled button turned gray for a
         * disabled row can get its original colours back.
         */
        private final ColorStateList addButtonTextColors;

        public FavoriteProductViewHolder(View itemView) {
            super(itemView);

            categoryView = (TextView) itemView.findViewById(R.id.favorite_card_category);
            titleView = (TextView) itemView.findViewById(R.id.favorite_card_title);
            imageView = (ImageView) itemView.findViewById(R.id.favorite_product_card_image);
            imageLoadingView = (ProgressBar) itemView.findViewById(R.id.favorite_product_card_image_loading);
            sizeView = (TextView) itemView.findViewById(R.id.favorite_product_card_size);
            colorView = (TextView) itemView.findViewById(R.id.favorite_product_card_color);
            createdView = (TextView) itemView.findViewById(R.id.favorite_product_card_created);
            stockView = (TextView) itemView.findViewById(R.id.favorite_product_card_stock);
            deleteButton = (Button) itemView.findViewById(R.id.favorite_product_delete_button);
            addButton = (Button) itemView.findViewById(R.id.favorite_product_add_button);
            addButtonTextColors = addButton.getTextColors();
            baseLayout = (LinearLayout) itemView.findViewById(R.id.favorite_product_base_card);
            addDeliveryView = (TextView) itemView.findViewById(R.id.add_delivery);

        }

    }

    public FavoriteProductAdapter(Context c, List<FavoriteProduct> list) {
        this.context = c;
        this.products = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.favorite_card_recycler_product, parent, false);
        return new FavoriteProductAdapter.FavoriteProductViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FavoriteProductAdapter.FavoriteProductViewHolder productHolder = (FavoriteProductAdapter.FavoriteProductViewHolder) holder;

        productHolder.categoryView.setText(products.get(position).materialName);
        productHolder.titleView.setText(products.get(position).itemName);

        // The spinner is made visible in the load branch because a recycled card may still have it
        // hidden from an earlier row.
        if(!TextUtils.isEmpty(products.get(position).imageUrl)) {
            productHolder.imageLoadingView.setVisibility(View.VISIBLE);
            ImageLoader.displayImageWithOptions(
                    context,
                    products.get(position).imageUrl,
                    null,
                    productHolder.imageView,
                    null,
                    -1,
                    -1,
                    new BitmapTarget(this, productHolder.imageView, productHolder.imageLoadingView),
                    true
            );
        } else {
            ImageLoader.displayImageNoPlaceholder(context, null, productHolder.imageView, productHolder.imageLoadingView);
        }

        // Null and empty both hide the line; otherwise the prefix string and the value are joined
        // directly, such as prefix + "M".
        if(products.get(position).size == null || products.get(position).size.isEmpty()) {
            productHolder.sizeView.setVisibility(View.GONE);
        } else {
            productHolder.sizeView.setVisibility(View.VISIBLE);
            String suffix = context.getResources().getString(R.string.favorite_product_size_prefix) + products.get(position).size;
            productHolder.sizeView.setText(suffix);
        }

        // Same rule as size, using the colour prefix.
        if(products.get(position).color == null || products.get(position).color.isEmpty()) {
            productHolder.colorView.setVisibility(View.GONE);
        } else {
            productHolder.colorView.setVisibility(View.VISIBLE);
            String suffix = context.getResources().getString(R.string.favorite_product_color_prefix) + products.get(position).color;
            productHolder.colorView.setText(suffix);
        }

        // addDate must be non-null; an empty value hides the line, otherwise it is formatted to
        // d/M/yyyy and fills favorite_product_add_date_suffix.
        if(products.get(position).addDate.isEmpty()){
            productHolder.createdView.setVisibility(View.GONE);
        } else {
            productHolder.createdView.setVisibility(View.VISIBLE);
            String formatted = AppUtils.formatDate(products.get(position).addDate, "yyyyMMddhhmmss", "d/M/yyyy", Locale.JAPAN);
            String suffix = context.getResources().getString(R.string.favorite_product_add_date_suffix, formatted);
            productHolder.createdView.setText(suffix);
        }

        // 取り扱いのない商品の場合
        if(products.get(position).noExistItemSummary) {
            // "取り扱いなし"を表示する
            productHolder.stockView.setText(R.string.favorite_product_stock_status_no_handling);

            // 商品リンククリックを無効化する
            productHolder.baseLayout.setClickable(false);

            // 配送リスト追加非表示
            productHolder.addDeliveryView.setVisibility(View.GONE);
        } else {
            // setOnClickListener also makes the view clickable again, undoing setClickable(false)
            // left on this recycled card by an earlier unhandled product.
            productHolder.baseLayout.setOnClickListener(
                    new OpenWebPageClickListener(this, products.get(position).jan, products.get(position).itemName)
            );

            // Shown again here because the unhandled branch hides it on a card that may be reused.
            productHolder.addDeliveryView.setVisibility(View.VISIBLE);
            // The listener keeps only the position; the product is read from the list when tapped.
            productHolder.addDeliveryView.setOnClickListener(
                    new ProductDeliveryClickListener(this, position)
            );

            // 商品の在庫状況を表示する
            if (products.get(position).noNetHandling) {
                // "ネット取り扱いなし"
                productHolder.stockView.setText(R.string.favorite_product_stock_status_no_handling_net_store);
            } else if(products.get(position).noInventory) {
                // "在庫切れ"
                productHolder.stockView.setText(R.string.favorite_product_stock_status_no_stock);
            } else {
                // "在庫あり"
                productHolder.stockView.setText(R.string.favorite_product_stock_status_in_stock);
            }
        }

        // Attached in both branches so unhandled products can still be removed; the product and
        // jan are captured now.
        productHolder.deleteButton.setOnClickListener(
                new ProductDeleteClickListener(this, products.get(position), products.get(position).jan)
        );

        // カート追加ボタン
        if(products.get(position).addCartButtonFlag) {
            // The disabled branch blocks clicks through setEnabled(false) rather than clearing the
            // listener; enabling restores the saved colours and attaches a fresh listener for this
            // product's jan.
            productHolder.addButton.setEnabled(true);
            productHolder.addButton.setTextColor(productHolder.addButtonTextColors);
            productHolder.addButton.setOnClickListener(
                    new AddToCartClickListener(this, products.get(position).jan)
            );
        } else {
            productHolder.addButton.setEnabled(false);
            // The saved colour list is reapplied when a later row on this card enables the button.
            productHolder.addButton.setTextColor(context.getResources().getColor(R.color.gray_button_disable));
        }

    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /*
     * お気に入り商品削除完了時に呼ばれるコールバック
     */
    public ResponseCallback deleteCallback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            String resultMessage = context.getString(R.string.favorite_delete_button_result);
            showMessage(FavoriteProductAdapter.this, resultMessage);

            // pendingProduct must be an element of products, compared by equals; otherwise the
            // result is -1 and the reply goes to onFailure.
            int indexOfPending = products.indexOf(pendingProduct);
            if (indexOfPending != -1) {
                products.remove(indexOfPending);
                pendingProduct = null;
                pendingDeletePosition = indexOfPending;

                // 一覧画面に削除した項目を通知する
                FavoriteTabProductFragment.ProductDeleteHandler handler = (FavoriteTabProductFragment.ProductDeleteHandler)listener;
                // The cast needs listener to be the fragment's ProductDeleteHandler; null or
                // another type throws here.
                handler.fragment.recyclerView.getAdapter().notifyItemRemoved(pendingDeletePosition);
                // With 4 products and index 3 removed, size becomes 3 and the range is (3, 0), so
                // only the removal is animated and earlier rows keep their positions.
                handler.fragment.recyclerView.getAdapter().notifyItemRangeChanged(indexOfPending, products.size() - indexOfPending);
                // Reset so the static value, shared by every product adapter, reads -1 outside
                // this method.
                pendingDeletePosition = -1;
                // お気に入り商品が無くなった場合
                if(handler.fragment.recyclerView.getAdapter().getItemCount() == 0) {
                    handler.fragment.emptyTextView.setVisibility(View.VISIBLE);
                }

            } else {
                onFailure("お気に入り商品の削除に失敗しました。");
            }
        }

        // Both failure paths show the same titled alert and keep pendingProduct unchanged.
        @Override
        public void onFailure(String msg) {
            showAlert(FavoriteProductAdapter.this, context.getString(R.string.delete_error), context.getString(R.string.delete_error_description));
            pendingDeletePosition = -1;
        }

        @Override
        public void onError(int errorCode){
            showAlert(FavoriteProductAdapter.this, context.getString(R.string.delete_error), context.getString(R.string.delete_error_description));
            pendingDeletePosition = -1;
        }
    };

    /*
     * カート追加のリスナー
     */
    public ItemRequest.ItemListener addCallback = new RegisterResultListener(this) {
        // Shows the fixed add-error alert whatever errCode and errMsg hold.
        public void onError(int errCode, String errMsg) {
            // エラーメッセージを表示する
            showAlert(FavoriteProductAdapter.this, context.getString(R.string.add_error), context.getString(R.string.add_error_description));
        }
    };

    /*
     * カート追加結果の通知先(RegisterCallback がキャストして adapter を読む)
     */
    public static abstract class RegisterResultListener implements ItemRequest.ItemListener {
        /**
         * Set once in the constructor; addCallback passes this adapter itself.
         */
        public final FavoriteProductAdapter adapter;

        public RegisterResultListener(FavoriteProductAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Subclasses must supply the error handling; addCallback shows an alert.
         */
        public abstract void onError(int errCode, String errMsg);
    }

    /**
     * Titled alert with a single dismissing button, used for error paths.
     */
    public static void showAlert(FavoriteProductAdapter adapter, String title, String message) {
        new AlertDialog.Builder(adapter.context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(adapter.context.getString(R.string.positive_button_string), null)
                .create().show();
    }

    /**
     * Untitled variant, used for successes and for one delivery-list error code.
     */
    public static void showMessage(FavoriteProductAdapter adapter, String message) {
        new AlertDialog.Builder(adapter.context)
                .setMessage(message)
                .setPositiveButton(adapter.context.getString(R.string.positive_button_string), null)
                .create().show();
    }
    /*配送リスト追加完了時に呼ばれるコールバック*/
    public ResponseCallback addDeliveryCallback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            // Success only shows add_delivery_list_result; the product list is not changed.
            String resultMessage = context.getString(R.string.add_delivery_list_result);
            showMessage(FavoriteProductAdapter.this, resultMessage);
        }
        @Override
        public void onFailure(String msg) {
            showAlert(FavoriteProductAdapter.this, context.getString(R.string.add_error), context.getString(R.string.add_error_description));
        }
        @Override
        public void onError(int errorCode){
            // Code 105 gets the untitled add_delivery_list_error message; every other code gets
            // the titled add-error alert, as onFailure does.
            if(errorCode == 105){
                showMessage(FavoriteProductAdapter.this, context.getString(R.string.add_delivery_list_error));
            } else {
                showAlert(FavoriteProductAdapter.this, context.getString(R.string.add_error), context.getString(R.string.add_error_description));
            }

        }
    };
}
