/*
 * Builds the coupon screen's list rows. getItemViewType maps position 0 to a count row, position 1
 * to a barcode row and every later position to a no-coupon message row. onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder fills it. The row count is the
 * size of coupons, but the Gift objects themselves are never read, so a list of three gives one
 * row of each kind. The barcode row reads the number stored under "barcodeNo" in the default
 * shared preferences, shows it in groups of four and draws it as a bitmap, and tapping it asks
 * CouponFragment to refresh the coupons.
 */
package app.coupon2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.coupon.holder.CouponBarcodeHolder;
import app.coupon.holder.CouponCountHolder;
import app.coupon.holder.NoCouponMessageHolder;
import app.model.Gift;
import app.page.WebUrlUtil;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.CouponFragment;
import net.velnebex.passport.android.fragment.other.CouponFragment.CouponFragmentCallback;

public class CouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public List<Gift> coupons;
    public CouponCallback listener;
    /**
     * Last bitmap built for the barcode row; each bind of that row replaces it, and it is null
     * when building returned null.
     */
    public Bitmap barcodeBitmap;

    public CouponAdapter(Context context, List<Gift> coupons, CouponCallback listener){
        this.context = context;
        this.coupons = coupons;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // One row per element of coupons, so an empty list shows nothing and a one-element list
        // shows only the count row.
        return this.coupons.size();
    }

    @Override
    public int getItemViewType(int position) {
        CouponViewType couponViewType;

        // Only the position decides the type; for example, position 5 in a list of six yields
        // NO_COUPON_MESSAGE.
        if(position == 0) {
            couponViewType = CouponViewType.COUNT;
        }
        else if(position == 1) {
            couponViewType = CouponViewType.BARCODE;
        }
        else {
            couponViewType = CouponViewType.NO_COUPON_MESSAGE;
        }

        return couponViewType.getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View itemView;

        if(CouponViewType.COUNT.getViewType() == viewType) {
            itemView = inflater.inflate(R.layout.coupon_count_area, parent, false);
            holder = new CouponCountHolder(itemView);
        }
        else if(CouponViewType.BARCODE.getViewType() == viewType) {
            itemView = inflater.inflate(R.layout.coupon_barcode_area, parent, false);
            holder = new CouponBarcodeHolder(itemView);
        }
        else {
            // Any type other than COUNT or BARCODE, including CARD, gets the no-coupon message
            // layout and holder.
            itemView = inflater.inflate(R.layout.no_coupon_message_area, parent, false);
            holder = new NoCouponMessageHolder(itemView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewGroup view;
        int viewType = holder.getItemViewType();

        if(CouponViewType.COUNT.getViewType() == viewType) {
            CouponCountHolder couponCountHolder = (CouponCountHolder) holder;
            // The coupon_count string is formatted with the fixed argument 0.
            String couponCountText = this.context.getString(R.string.coupon_count, 0);
            couponCountHolder.couponCount.setText(couponCountText);
            view = couponCountHolder.couponCountArea;

        }
        else if(CouponViewType.BARCODE.getViewType() == viewType) {
            CouponBarcodeHolder couponBarcodeHolder = (CouponBarcodeHolder) holder;
            // Resets the number view to the default typeface on every bind of the barcode row.
            couponBarcodeHolder.barcodeNumber.setTypeface(null);
            TextView barcodeNumberView = couponBarcodeHolder.barcodeNumber;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            String emptyBarcode = "";
            String barcodeNo = preferences.getString("barcodeNo", "");
            // A missing key yields the default, and this check also catches a null value, so
            // barcodeNo is never null in the loop below.
            if(barcodeNo == null || barcodeNo.equals("")) {
                barcodeNo = "";
            }

            // バーコード番号を4桁ごとに空白で区切って表示する
            StringBuilder formattedBarcode = new StringBuilder();
            // Inserts a space after every fourth character unless it is the last one, so
            // "1234567890" becomes "1234 5678 90" and "12345678" becomes "1234 5678" with no
            // trailing space.
            int index = 0;
            while(index < barcodeNo.length()) {
                formattedBarcode.append(barcodeNo.charAt(index));
                index++;
                if(index % 4 == 0 && index != barcodeNo.length()) {
                    formattedBarcode.append(" ");
                }
            }
            barcodeNumberView.setText(formattedBarcode.toString());

            // The bitmap is built from a second read of the raw preference value, not from the
            // spaced text. Its size is the barcode_image_width and barcode_image_height dimensions
            // converted to pixels.
            String barcodeValue = PreferenceManager.getDefaultSharedPreferences(this.context).getString("barcodeNo", "");
            barcodeBitmap = WebUrlUtil.createBarcodeBitmap(barcodeValue != null && !barcodeValue.equals("") ? barcodeValue : emptyBarcode,
                    this.context.getResources().getDimensionPixelSize(R.dimen.barcode_image_width),
                    this.context.getResources().getDimensionPixelSize(R.dimen.barcode_image_height));
            // A null bitmap shows the error view and clears barcodeImage, so a recycled
            // holder does not keep its earlier image.
            if(barcodeBitmap == null) {
                couponBarcodeHolder.barcodeErrorView.setVisibility(View.VISIBLE);
                couponBarcodeHolder.barcodeImage.setImageBitmap(null);
            }
            else {
                couponBarcodeHolder.barcodeErrorView.setVisibility(View.INVISIBLE);
                couponBarcodeHolder.barcodeImage.setImageBitmap(barcodeBitmap);
            }
            view = couponBarcodeHolder.barcodeArea;

            // Tapping the barcode area refreshes the coupons. listener must be a
            // CouponFragmentCallback or the cast throws ClassCastException.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CouponFragment.refreshCoupons(((CouponFragmentCallback)listener).fragment);
                }
            });
        }
        else {
            if(CouponViewType.NO_COUPON_MESSAGE.getViewType() != viewType) {
                return;
            }
            NoCouponMessageHolder noCouponMessageHolder = (NoCouponMessageHolder) holder;
            view = noCouponMessageHolder.noCouponMessageArea;
        }

        // Every handled type ends here with its area made visible; the early return above skips
        // this for a type that is not NO_COUPON_MESSAGE.
        view.setVisibility(View.VISIBLE);
    }
}
