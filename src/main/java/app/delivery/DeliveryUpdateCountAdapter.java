/*
 * Lets the user set a quantity for each delivery between QuantityLimit.MIN and MAX. The
 * constructor fills both static lists with field copies of the given items. Rows take the image,
 * names, color and size from quantityDeliveries and the count from deliveries. The minus and plus
 * buttons read the count back from the row's text and step it by one unless it already sits on a
 * limit. They then store it in deliveries, refresh the button states and tell the fragment
 * listener through a cast to DeliveryListUpdateCountFragmentListener.
 */
package app.delivery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.delivery.holder.DeliveryItemCounterHolder;
import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.Delivery;
import net.velnebex.passport.android.view.fragment.favorite.DeliveryListUpdateCountFragment.DeliveryListUpdateCountFragmentListener;

/**
 * Quantity editor. quantityDeliveries keeps the quantities as loaded, while every edit goes into
 * deliveries, from which the rows show the count. Comparing the two lists shows which items changed. Both
 * lists are static and are replaced by each new adapter.
 */
public class DeliveryUpdateCountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    /**
     * Cast to DeliveryListUpdateCountFragmentListener on every counter tap, so it must implement
     * that interface.
     */
    public DeliveryUpdateListener adapter;
    public static List<Delivery> quantityDeliveries;
    public static List<Delivery> deliveries;

    public interface DeliveryUpdateListener {

    }

    /**
     * A quantity ranges from 1 to 10. The counter buttons compare with these bounds by equality.
     */
    public enum QuantityLimit {
        MIN(1),
        MAX(10);
        public int quantity;
        QuantityLimit(int quantity) {
            this.quantity = quantity;
        }
        public int getQuantity() {
            return this.quantity;
        }
    }

    public DeliveryUpdateCountAdapter(Context context, List<Delivery> quantityDeliveries) {
        this.context = context;

        // プロパティごとコピーする
        DeliveryUpdateCountAdapter.quantityDeliveries = copyDeliveries(DeliveryUpdateCountAdapter.quantityDeliveries, quantityDeliveries);

        // Both lists are copied from the same input, so they have equal length and a position
        // indexes the same item in each.
        DeliveryUpdateCountAdapter.deliveries = copyDeliveries(DeliveryUpdateCountAdapter.deliveries, quantityDeliveries);
    }

    @Override
    public int getItemCount() {
        return quantityDeliveries.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.delivery_list_update_count_item, parent, false);
        RecyclerView.ViewHolder holder = new DeliveryItemCounterHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DeliveryItemCounterHolder deliveryItemCounterHolder = (DeliveryItemCounterHolder) holder;

        ImageLoader.displayImageNoPlaceholder(context, quantityDeliveries.get(position).imageUrl, deliveryItemCounterHolder.deliveryImage, deliveryItemCounterHolder.deliveryImageLoading);
        deliveryItemCounterHolder.materialName.setText(quantityDeliveries.get(position).materialName);
        deliveryItemCounterHolder.itemTitle.setText(quantityDeliveries.get(position).itemName);

        if(quantityDeliveries.get(position).color.isEmpty()) {
            deliveryItemCounterHolder.colorLabel.setVisibility(View.GONE);
        }
        else {
            deliveryItemCounterHolder.colorLabel.setVisibility(View.VISIBLE);
            deliveryItemCounterHolder.colorLabel.setText(context.getString(R.string.delivery_list_item_color_label, quantityDeliveries.get(position).color));
        }

        if(quantityDeliveries.get(position).size.isEmpty()) {
            deliveryItemCounterHolder.sizeLabel.setVisibility(View.GONE);
        }
        else {
            deliveryItemCounterHolder.sizeLabel.setVisibility(View.VISIBLE);
            deliveryItemCounterHolder.sizeLabel.setText(context.getString(R.string.delivery_list_item_size_label, quantityDeliveries.get(position).size));
        }

        // Locale.JAPAN keeps the digits ASCII whatever the device locale, so Integer.valueOf in
        // the click handlers can parse the text back.
        deliveryItemCounterHolder.itemCount.setText(String.format(Locale.JAPAN, "%d", deliveries.get(position).quantity));

        deliveryItemCounterHolder.minusCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current count is taken from the row's text rather than from deliveries; with
                // count 3, a tap stores and shows 2.
                int count = Integer.valueOf(deliveryItemCounterHolder.itemCount.getText().toString());
                // At MIN the count is left as it is, but the button states are still refreshed and
                // the listener is still notified.
                if(QuantityLimit.MIN.getQuantity() != count) {
                    --count;
                    deliveries.get(position).quantity = count;
                    deliveryItemCounterHolder.itemCount.setText(String.format(Locale.JAPAN, "%d", count));
                }

                updateButtonStates(DeliveryUpdateCountAdapter.this, deliveryItemCounterHolder, count);

                ((DeliveryListUpdateCountFragmentListener) adapter).onCountChanged();
            }
        });

        deliveryItemCounterHolder.plusCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = Integer.valueOf(deliveryItemCounterHolder.itemCount.getText().toString());
                // For example, 9 becomes 10 and updateButtonStates then disables plus; a further
                // tap at 10 changes nothing.
                if(QuantityLimit.MAX.getQuantity() != count) {
                    ++count;
                    deliveries.get(position).quantity = count;
                    deliveryItemCounterHolder.itemCount.setText(String.format(Locale.JAPAN, "%d", count));
                }

                updateButtonStates(DeliveryUpdateCountAdapter.this, deliveryItemCounterHolder, count);

                ((DeliveryListUpdateCountFragmentListener) adapter).onCountChanged();
            }
        });
    }

    // プロパティごとコピーする
    public List<Delivery> copyDeliveries(List<Delivery> deliveries, List<Delivery> quantityDeliveries) {
        // Builds a new list of new Delivery objects from the second argument, and an empty source
        // gives an empty list. Fields are assigned one by one, so strings are shared while
        // quantity and flagged belong to each copy.
        List<Delivery> copyDeliveries = new ArrayList<>();
        if(quantityDeliveries.size() != 0) {
            for (Delivery delivery : quantityDeliveries) {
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
        return copyDeliveries;
    }

    /**
     * Sets both buttons for a count. At 1, minus is off and plus is on; at 10, minus is on and
     * plus is off; any other count enables both.
     */
    public static void updateButtonStates(DeliveryUpdateCountAdapter adapter, DeliveryItemCounterHolder holder, int count) {
        if(QuantityLimit.MIN.getQuantity() == count) {
            // 最小数量なので「-」ボタンを押せない
            holder.minusCounter.setEnabled(false);
        }
        else if(QuantityLimit.MAX.getQuantity() == count) {
            // 最大数量なので「+」ボタンを押せない
            holder.minusCounter.setEnabled(true);   // 「-」ボタンを押せるようにする
            holder.plusCounter.setEnabled(false);
            return;     // ここで return している理由は下の「plusCounter」を有効化する処理を回避するため
        }
        else {
            holder.minusCounter.setEnabled(true);
        }

        // Reached for MIN and for middle counts, so plus is enabled in both cases.
        holder.plusCounter.setEnabled(true);
    }
}
