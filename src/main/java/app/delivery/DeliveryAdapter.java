/*
 * Shows the delivery list with a single row layout for every item. Each bind loads the image
 * without a placeholder and sets the material and item names. It hides the color and size labels
 * when their text is empty and formats the quantity label. The whole row opens a product web view
 * for that item's jan.
 */
package app.delivery;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.delivery.holder.DeliveryItemSimpleHolder;
import app.image.ImageLoader;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.Delivery;
import net.velnebex.passport.android.view.activity.WebViewActivity;

public class DeliveryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, not copied, and read on each bind and each click, so changes the caller
     * makes to it show up after the next bind.
     */
    public List<Delivery> deliveries;
    public Context context;

    public DeliveryAdapter(Context context, List<Delivery> deliveries) {
        this.context = context;
        this.deliveries = deliveries;

    }

    @Override
    public int getItemCount() {
        return deliveries.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.delivery_list_item, parent, false);
        // There is only one view type, so viewType is ignored.
        RecyclerView.ViewHolder holder = new DeliveryItemSimpleHolder(itemView);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DeliveryItemSimpleHolder deliveryItemSimpleHolder = (DeliveryItemSimpleHolder) holder;


        ImageLoader.displayImageNoPlaceholder(context, deliveries.get(position).imageUrl, deliveryItemSimpleHolder.deliveryImage, deliveryItemSimpleHolder.deliveryImageLoading);
        deliveryItemSimpleHolder.materialName.setText(deliveries.get(position).materialName);
        deliveryItemSimpleHolder.itemTitle.setText(deliveries.get(position).itemName);

        // isEmpty needs a non-null color. The label is shown only when there is text, and GONE
        // also removes its space from the row.
        if(deliveries.get(position).color.isEmpty()) {
            deliveryItemSimpleHolder.colorLabel.setVisibility(View.GONE);
        }
        else {
            deliveryItemSimpleHolder.colorLabel.setVisibility(View.VISIBLE);
            // VISIBLE is set again because a recycled row may have hidden this label for an
            // earlier item.
            deliveryItemSimpleHolder.colorLabel.setText(context.getString(R.string.delivery_list_item_color_label, deliveries.get(position).color));
        }
        if(deliveries.get(position).size.isEmpty()) {
            deliveryItemSimpleHolder.sizeLabel.setVisibility(View.GONE);
        }
        else {
            deliveryItemSimpleHolder.sizeLabel.setVisibility(View.VISIBLE);
            deliveryItemSimpleHolder.sizeLabel.setText(context.getString(R.string.delivery_list_item_size_label, deliveries.get(position).size));
        }

        // quantity is passed as the format argument of the quantity label string.
        deliveryItemSimpleHolder.countLabel.setText(context.getString(R.string.delivery_list_item_quantity_label, deliveries.get(position).quantity));


        // アイテムにタッチリスナーを設定
        deliveryItemSimpleHolder.itemBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time and reads the list only when the row is
                // tapped; the last argument is null.
                Intent intent = WebViewActivity.newMultipleChoiceProductIntent(context, deliveries.get(position).jan, deliveries.get(position).itemName, null);
                context.startActivity(intent);
            }
        });
    }
}
