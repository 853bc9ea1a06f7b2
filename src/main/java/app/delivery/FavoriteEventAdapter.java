/*
 * Binds favourite events to recycled cards and applies the server's reply to a delete request.
 * Each bind shows store and event names, starts or clears the image load through
 * BitmapLoadListener, and formats price and registration date. It also attaches
 * EventDeleteClickListener and EventLinkClickListener. On success the shared callback removes
 * pendingEvent from the list and notifies the fragment's RecyclerView. It then rebinds the rows
 * that moved up, so their captured positions stay correct.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.Context;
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

import app.api.ResponseCallback;
import app.image.ImageLoader;
import app.util.AppUtils;

import java.util.List;
import java.util.Locale;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.favorite.FavoriteEvent;
import net.velnebex.passport.android.view.fragment.favorite.FavoriteTabEventFragment;

import org.json.JSONObject;

/**
 * お気に入りイベント一覧アダプタ
 */
public class FavoriteEventAdapter extends RecyclerView.Adapter {

    /*
     * 削除した項目の位置
     */
    public static int pendingDeletePosition = -1;

    /**
     * Used to inflate cards, read strings and build the dialogs shown by this adapter and its
     * listeners.
     */
    public Context context;
    /**
     * Declared as the empty EventListener, but a successful delete casts it to
     * FavoriteTabEventFragment.EventDeleteHandler, so it must be set to one beforehand.
     */
    public EventListener listener;
    /*
     * お気に入りイベントの一覧
     */
    public List<FavoriteEvent> events;

    /*
     * 削除中のお気に入りイベント
     */
    public FavoriteEvent pendingEvent;

    /**
     * Finds each card's views once at inflation so rebinding a recycled card only updates their
     * contents.
     */
    public static class FavoriteEventViewHolder extends RecyclerView.ViewHolder {

        public TextView categoryView, titleView, priceView, createdView;
        public ImageView imageView;
        public ProgressBar imageLoadingView;
        public Button deleteButton;
        public LinearLayout baseLayout;

        public FavoriteEventViewHolder(View itemView) {
            super(itemView);

            categoryView = (TextView) itemView.findViewById(R.id.favorite_card_category);
            titleView = (TextView) itemView.findViewById(R.id.favorite_card_title);
            imageView = (ImageView) itemView.findViewById(R.id.favorite_event_card_image);
            imageLoadingView = (ProgressBar) itemView.findViewById(R.id.favorite_event_card_image_loading);
            priceView = (TextView) itemView.findViewById(R.id.favorite_event_card_price);
            createdView = (TextView) itemView.findViewById(R.id.favorite_event_card_created);
            deleteButton = (Button) itemView.findViewById(R.id.favorite_button_event_article_delete);
            baseLayout = (LinearLayout) itemView.findViewById(R.id.favorite_card_base_event);

        }

    }

    public FavoriteEventAdapter(Context c, List<FavoriteEvent> list) {
         this.events = list;
         this.context = c;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.favorite_card_recycler_event, parent, false);
        return new FavoriteEventViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FavoriteEventViewHolder eventHolder = (FavoriteEventViewHolder) holder;

        eventHolder.categoryView.setText(events.get(position).storeName);
        eventHolder.titleView.setText(events.get(position).eventName);

        // With a null or empty imageUrl no load starts: the loader clears the image and the
        // spinner, and a load still running for this view is no longer shown.
        if(!TextUtils.isEmpty(events.get(position).imageUrl)) {
            // A recycled card may have had its spinner hidden by an earlier load, so it is shown
            // again before this one starts.
            eventHolder.imageLoadingView.setVisibility(View.VISIBLE);
            ImageLoader.displayImageWithOptions(
                    context,
                    events.get(position).imageUrl,
                    null,
                    eventHolder.imageView,
                    null,
                    -1,
                    -1,
                    new BitmapLoadListener(this, eventHolder.imageView, eventHolder.imageLoadingView),
                    true
            );
        } else {
            ImageLoader.displayImageNoPlaceholder(context, null, eventHolder.imageView, eventHolder.imageLoadingView);
        }
        
        // %,d groups thousands with commas, so a price of 12345 becomes "12,345" before it fills
        // favorite_price_label; price must be an integer type or String.format throws.
        String priceString = String.format(Locale.JAPAN, "%,d", events.get(position).price);
        String suffix = context.getResources().getString(R.string.favorite_price_label, priceString);
        eventHolder.priceView.setText(suffix);
        // registDate must be non-null; an empty value hides the date line, and both branches set
        // visibility because the view is reused.
        if(events.get(position).registDate.isEmpty()){
            eventHolder.createdView.setVisibility(View.GONE);
        } else {
            eventHolder.createdView.setVisibility(View.VISIBLE);
            String formatted = AppUtils.formatDate(events.get(position).registDate, "yyyyMMddhhmmss", "d/M/yyyy", Locale.JAPAN);
            suffix = context.getResources().getString(R.string.favorite_event_add_date_suffix, formatted);
            eventHolder.createdView.setText(suffix);
        }

        // The event object and its eventId are captured now, so a later confirmation still targets
        // this event.
        eventHolder.deleteButton.setOnClickListener(
                new EventDeleteClickListener(this, events.get(position), events.get(position).eventId)
        );

        // Every card is clickable; the listener keeps only the position and reads the event when
        // tapped.
        eventHolder.baseLayout.setOnClickListener(
                new EventLinkClickListener(this, position)
        );
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /*
     * イベント削除完了時に呼ばれるコールバック
     */
    public ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            String resultMessage = context.getString(R.string.favorite_delete_button_result);
            new AlertDialog.Builder(context)
                    .setMessage(resultMessage)
                    .setPositiveButton(context.getString(R.string.positive_button_string), null)
                    .create().show();

            // indexOf uses equals, so pendingEvent must be an element of events; null or a removed
            // item yields -1 and the failure alert.
            int indexOfPending = events.indexOf(pendingEvent);
            if (indexOfPending != -1) {
                events.remove(indexOfPending);
                pendingEvent = null;
                pendingDeletePosition = indexOfPending;

                FavoriteTabEventFragment.EventDeleteHandler handler = (FavoriteTabEventFragment.EventDeleteHandler)listener;
                handler.fragment.recyclerView.getAdapter().notifyItemRemoved(pendingDeletePosition);
                // After removal events.size() is the new count: with 5 events and index 1 removed,
                // the range is (1, 3), rebinding the three rows that moved up and refreshing their
                // link positions.
                handler.fragment.recyclerView.getAdapter().notifyItemRangeChanged(indexOfPending, events.size() - indexOfPending);
                // The static field is shared by all event adapters and is returned to -1 once the
                // notifications are sent.
                pendingDeletePosition = -1;
                if(handler.fragment.recyclerView.getAdapter().getItemCount() == 0) {
                    // お気に入りイベントが無くなった場合
                    handler.fragment.emptyMessageView.setVisibility(View.VISIBLE);
                }

            } else {
                onFailure("お気に入りイベントの削除に失敗しました。");
            }
        }

        // Both failure paths show the same titled alert and keep pendingEvent unchanged.
        @Override
        public void onFailure(String msg) {
            showAlert(FavoriteEventAdapter.this, context.getString(R.string.delete_error), context.getString(R.string.delete_error_description));
            pendingDeletePosition = -1;
        }

        @Override
        public void onError(int errorCode){
            showAlert(FavoriteEventAdapter.this, context.getString(R.string.delete_error), context.getString(R.string.delete_error_description));
            pendingDeletePosition = -1;
        }
    };

    /**
     * Shows a titled alert whose one button just dismisses it.
     */
    public static void showAlert(FavoriteEventAdapter adapter, String title, String message) {
        new AlertDialog.Builder(adapter.context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(adapter.context.getString(R.string.positive_button_string), null)
                .create().show();
    }

    /**
     * Has no methods; it is only the declared type of listener.
     */
    public interface EventListener {
    }


}
