/*
 * Lists shops that can be checked in to and shows whether each one was already checked in today.
 * The check-in state comes from a JSON object in default shared preferences under "checkinShops",
 * which maps each shop code to a millisecond timestamp. Rows not checked in today get an enabled
 * button wired to CheckInClickListener. On success, CheckInClickListener calls showCheckedInState
 * with the returned mile count. The adapter owns one CheckinHistoryRequest, and
 * CheckInClickListener uses it both to send requests and to record check-ins.
 */
package app.shop.checkin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.api.CheckinHistoryRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.Shop;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInShopAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<Shop> shops;
    /**
     * CheckInClickListener casts this to ShopSearchFragment.CheckInStateHandler after a successful
     * check-in.
     */
    public ShopStateListener listener;
    /**
     * CheckInClickListener casts this to ShopSearchFragment.CheckInEventHandler on every tap.
     */
    public ShopEventListener secondaryListener;

    /**
     * Button labels from the is_check_in array: index 0 is shown when checked in and index 1 when
     * not, so the array needs at least two entries.
     */
    public String[] labels;

    /**
     * Created once per adapter and shared by every CheckInClickListener it creates.
     */
    public CheckinHistoryRequest checkInApi;

    public CheckInShopAdapter(Context context, List<Shop> shops, ShopStateListener listener, ShopEventListener secondaryListener) {
        this.context = context;
        this.shops = shops;
        this.listener = listener;
        this.secondaryListener = secondaryListener;
        checkInApi = new CheckinHistoryRequest(context);

        labels = this.context.getResources().getStringArray(R.array.is_check_in);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.check_in_shop_recycler, parent, false);
        CheckInShopHolder holder = new CheckInShopHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final CheckInShopHolder h = (CheckInShopHolder) holder;
        // The row opens the shop's web page only when shopUrl is non-empty; otherwise a listener
        // left by an earlier bind is cleared.
        if (!TextUtils.isEmpty(shops.get(position).shopUrl)) {
            h.container.setOnClickListener(new CheckInWebLinkListener(this, position));
        } else {
            h.container.setOnClickListener(null);
        }

        boolean isNotCheckedIn = false;

        // Preferences are read through the application context, so the state doesn't depend on
        // this adapter's context.
        Context appContext = MujiApplication.appContext;
        String shopCode = shops.get(position).shopCode;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        String shopsJsonString = preferences.getString("checkinShops", "");
        // A null string is turned into an empty one. Parsing an empty string throws JSONException,
        // which the catch turns into not checked in.
        if (shopsJsonString == null || shopsJsonString.equals("")) {
            shopsJsonString = "";
        }
        final String shopsJsonStringFinal = shopsJsonString;

        JSONObject json = null;
        try {
            json = new JSONObject(shopsJsonStringFinal);
            if (json.has(shopCode)) {

                // A value that isn't a number also throws JSONException and leaves the row
                // enabled.
                long checkedInTimestamp = json.getLong(shopCode);
                // Both dates become ddMMyyyy strings, so any time on the same calendar day
                // matches. Both dates are taken in the Europe/Helsinki zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", new Locale("ja", "JP", "JP"));
                dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));
                String currentDate = dateFormat.format(new Date());
                String checkedInDate = dateFormat.format(new Date(checkedInTimestamp));

                // For example, a check-in stored at 23:50 on one Helsinki day and a bind at 00:10
                // on the next day give different strings, so the button is enabled again.
                if (currentDate.equals(checkedInDate)) {
                    //already checked in, make non-active
                    isNotCheckedIn = false;
                } else {
                    //not checked-in
                    isNotCheckedIn = true;
                }
            } else {
                //not checked-in
                isNotCheckedIn = true;
            }
        } catch (JSONException e) {
            isNotCheckedIn = true;
        }

        // Both mile views are hidden so that a recycled holder doesn't keep the texts from a
        // checked-in row.
        if (isNotCheckedIn) {
            h.checkInButton.setEnabled(true);
            h.checkInButton.setText(labels[1]);
            h.checkInButton.setOnClickListener(new CheckInClickListener(this, shops.get(position), h));
            h.mileText.setVisibility(View.GONE);
            h.mileNote.setVisibility(View.GONE);
        } else {
            // Rows already checked in today show the mile text with 10 as its argument, not the
            // count from the original response.
            showCheckedInState(h, 10);
        }

        h.shopName.setText(shops.get(position).shopName);
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    /**
     * Shared by bind and by a successful check-in. It disables the button, shows labels[0], and
     * writes the mile count into the check_in_mile string before showing both mile views.
     */
    public final void showCheckedInState(CheckInShopHolder h, int mile) {
        h.checkInButton.setEnabled(false);
        h.checkInButton.setText(labels[0]);
        h.mileText.setText(context.getString(R.string.check_in_mile, mile));
        h.mileText.setVisibility(View.VISIBLE);
        h.mileNote.setVisibility(View.VISIBLE);
    }

    /**
     * Caches the row's views once per inflated layout.
     */
    public static class CheckInShopHolder extends RecyclerView.ViewHolder {
        public TextView shopName;
        public TextView mileText;
        public TextView mileNote;
        public AppCompatButton checkInButton;
        public ConstraintLayout container;

        public CheckInShopHolder(View view) {
            super(view);
            container = view.findViewById(R.id.check_in_shop);
            checkInButton = view.findViewById(R.id.check_in);
            shopName = view.findViewById(R.id.shop_name);
            mileText = view.findViewById(R.id.check_in_mile);
            mileNote = view.findViewById(R.id.check_in_mile_note);
        }
    }
}
