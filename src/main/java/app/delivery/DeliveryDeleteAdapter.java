/*
 * Shows deliveries with a delete checkbox per row and records which ones are flagged. The
 * constructor copies each Delivery into a new list held in a static field, so flags set here do
 * not reach the caller's objects. Binding sets each checkbox from flagged. Two click listeners,
 * one on the checkbox and one on the whole row, write the new state back into that list and notify
 * listener as a DeliveryListDeleteFragmentListener.
 */
package app.delivery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.delivery.holder.DeliveryItemHolder;
import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.Delivery;

public class DeliveryDeleteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    /**
     * Holder most recently created or bound; onBindViewHolder works through this field after
     * assigning it.
     */
    public DeliveryItemHolder holder;
    /**
     * Both click listeners cast this to DeliveryListDeleteFragmentListener, so it must implement
     * that interface.
     */
    public DeliveryDeleteListener listener;
    /**
     * Static, so a new adapter replaces the list seen by any earlier one and by the click
     * listeners, which read it through the class.
     */
    public static List<Delivery> deliveries;

    public interface DeliveryDeleteListener {

    }

    public DeliveryDeleteAdapter(Context context, List<Delivery> deliveries) {
        this.context = context;

        // onBindViewHolder内でflaggedプロパティを変更するのでプロパティだけdeepcopyしておく
        List<Delivery> copyDeliveries = new ArrayList<>();
        // An empty input gives an empty list. Each field is assigned from the source, so the
        // copies share string values but have their own flagged and quantity.
        if(deliveries.size() != 0) {
            for (Delivery delivery : deliveries) {
                Delivery copyDelivery = new Delivery();
                copyDelivery.jan = delivery.jan;
                copyDelivery.itemName = delivery.itemName;
                copyDelivery.imageUrl = delivery.imageUrl;
                copyDelivery.size = delivery.size;
                copyDelivery.color = delivery.color;
                copyDelivery.price = delivery.price;
                copyDelivery.shopCode = delivery.shopCode;
                copyDelivery.delFlag = delivery.delFlag;
                copyDelivery.quantity = delivery.quantity;
                copyDelivery.sequenceNo = delivery.sequenceNo;
                copyDelivery.addDate = delivery.addDate;
                copyDelivery.materialName = delivery.materialName;
                copyDelivery.flagged = delivery.flagged;
                copyDeliveries.add(copyDelivery);
            }
        }
        DeliveryDeleteAdapter.deliveries = copyDeliveries;
    }

    @Override
    public int getItemCount() {
        return deliveries.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.delivery_list_delete_item, parent, false);
        RecyclerView.ViewHolder holder = new DeliveryItemHolder(itemView);
        // Also stored in the field; onBindViewHolder reassigns it before using it.
        this.holder = (DeliveryItemHolder) holder;
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.holder = (DeliveryItemHolder) holder;
        ImageLoader.displayImageNoPlaceholder(context, deliveries.get(position).imageUrl, this.holder.deliveryImage, this.holder.deliveryImageLoading);
        this.holder.materialName.setText(deliveries.get(position).materialName);
        this.holder.itemTitle.setText(deliveries.get(position).itemName);

        if(deliveries.get(position).color.isEmpty()) {
            this.holder.colorLabel.setVisibility(View.GONE);
        }
        else {
            this.holder.colorLabel.setVisibility(View.VISIBLE);
            this.holder.colorLabel.setText(context.getString(R.string.delivery_list_item_color_label, deliveries.get(position).color));
        }
        if(deliveries.get(position).size.isEmpty()) {
            this.holder.sizeLabel.setVisibility(View.GONE);
        }
        else {
            this.holder.sizeLabel.setVisibility(View.VISIBLE);
            this.holder.sizeLabel.setText(context.getString(R.string.delivery_list_item_size_label, deliveries.get(position).size));
        }

        // After this label, the checkbox is set from flagged on every bind so a recycled row shows
        // this item's state. New listeners then carry this row's position and holder.
        this.holder.countLabel.setText(context.getString(R.string.delivery_list_item_quantity_label, deliveries.get(position).quantity));

        // 項目にチェックマークを表示する
        this.holder.deleteCheck.setChecked(deliveries.get(position).flagged);

        // 項目のチェックボックスを押した時の条件設定
        this.holder.deleteCheck.setOnClickListener(new DeliveryDeleteCheckListener(this, position, this.holder));


        // アイテムにタッチリスナーを設定
        this.holder.itemBase.setOnClickListener(new DeliveryCheckToggleListener(this, this.holder, position));
    }
}
