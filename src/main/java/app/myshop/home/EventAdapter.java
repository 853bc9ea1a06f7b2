package app.myshop.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.util.AppUtils;
import app.util.TextBuilder;

import java.util.List;
import java.util.Locale;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.myshop.Events;

/**
 * @description Initial display of event contents
 * <ul>
 * <li>Image</li>
 * <li>Event title</li>
 * <li>Subtitle(Store name)</li>
 * <li>Event duration</li>
 * <li>Link url</li>
 * </ul>
 * <p>
 *
 * @see myshop_event_info_card_recycler.xml for content detail
 */
public class EventAdapter extends RecyclerView.Adapter {

    public Context context;
    /**
     * Must not be null, because getItemCount reads its size directly.
     */
    public List<Events> eventList;

    /**
     * Constructor
     *
     * @param context   The context
     * @param eventList Event list
     */
    public EventAdapter(Context context, List<Events> eventList) {
        this.context = context;
        this.eventList = eventList;
    }

    /**
     * Gets the number of elements in the specified collection or array
     *
     * @return The size of events
     */
    @Override
    public int getItemCount() {
        return this.eventList.size();
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of
     *                 the item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates EventViewHolder.
        EventViewHolder eventViewHolder = (EventViewHolder) holder;
        // An image load starts only when imageUrl is non-empty. The progress bar is shown first
        // and hidden by EventImageLoadListener once a non-null bitmap arrives. Otherwise the
        // loader clears the image and the progress bar, and a load still running for this view
        // is no longer shown.
        if (!TextUtils.isEmpty(eventList.get(position).imageUrl)) {
            eventViewHolder.progressBar.setVisibility(View.VISIBLE);
            ImageLoader.displayImageWithOptions(context, eventList.get(position).imageUrl, null,
                    eventViewHolder.image, null, -1, -1,
                    new EventImageLoadListener(this, eventViewHolder.image,
                            eventViewHolder.progressBar),
                    true);
        } else {
            ImageLoader.displayImageNoPlaceholder(context, null, eventViewHolder.image,
                    eventViewHolder.progressBar);
        }

        // set content for each component article
        eventViewHolder.subtitle.setText(eventList.get(position).storeName);
        eventViewHolder.title.setText(eventList.get(position).eventName);

        // Term of event
        TextView term_field = eventViewHolder.term;
        String startDate = eventList.get(position).startDate;
        String endDate = eventList.get(position).endDate;

        String term_info = "";
        // With both dates, each yyyyMMdd value becomes dd/MM and they are joined with " - ". With
        // only a start date, that date is shown alone.
        if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
            // format date
            startDate = AppUtils.formatDate(startDate, "yyyyMMdd", "dd/MM", Locale.JAPAN);
            endDate = AppUtils.formatDate(endDate, "yyyyMMdd", "dd/MM", Locale.JAPAN);
            term_info = TextBuilder.concat(startDate, " - ", endDate);
        } else if (!TextUtils.isEmpty(startDate)) {
            startDate = AppUtils.formatDate(startDate, "yyyyMMdd", "dd/MM", Locale.JAPAN);
            term_info = startDate;
        }
        // The limit label always comes first, whichever date branch ran.
        term_info = this.context.getString(R.string.myshop_event_info_limit) + term_info;
        term_field.setText(term_info);

        // Only an event with a non-empty detailUrl gets a click listener. It opens that URL titled
        // with the event name.
        if (!TextUtils.isEmpty(this.eventList.get(position).detailUrl)) {
            eventViewHolder.container.setOnClickListener(
                    new EventClickListener(this, this.eventList.get(position).detailUrl,
                            this.eventList.get(position).eventName)
            );
        } else {
            eventViewHolder.container.setOnClickListener(null);
        }
    }

    /**
     * Called when RecyclerView needs a new RecyclerView.ViewHolder of the given type to represent
     * an item.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.myshop_event_info_card_recycler,
                parent, false);
        return new EventViewHolder(view);
    }

    /**
     * Caches View objects in member variables.refer:myshop_event_info_card_recycler.xml
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public ProgressBar progressBar;
        public TextView subtitle;
        public TextView title;
        public TextView term;
        public LinearLayout container;

        /**
         * Constructor
         *
         * @param view The given view
         */
        public EventViewHolder(View view) {
            // myshop_event_info_card_recycler must define all six ids, or the matching fields stay
            // null.
            super(view);
            // get content for each component in view
            image = view.findViewById(R.id.myshop_event_info_card_image);
            progressBar = view.findViewById(R.id.myshop_event_info_card_image_loading);
            subtitle = view.findViewById(R.id.myshop_event_info_card_subtitle);
            title = view.findViewById(R.id.myshop_event_info_card_title);
            term = view.findViewById(R.id.myshop_event_info_card_term);
            container = view.findViewById(R.id.myshop_event_info_card_base);
        }
    }
}
