/*
 * Feeds a RecyclerView with three row kinds chosen by position: position 0 shows a count row,
 * position 1 a barcode row, and every later position a coupon card built from the Gift at that
 * same index in coupons. getItemViewType maps each position to a CouponViewType,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. The barcode row
 * reads the stored "barcodeNo" preference, groups it in blocks of four characters and draws it as
 * a bitmap. Card rows load the gift image through ImageLoader with a CouponImageCallback, which
 * reaches back into this adapter for its context.
 */
package app.coupon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.model.Gift;
import app.coupon.holder.CouponBarcodeHolder;
import app.coupon.holder.CouponCardHolder;
import app.coupon.holder.CouponCountHolder;
import app.coupon2.CouponCallback;
import app.coupon2.CouponViewType;
import app.page.WebUrlUtil;

import java.util.List;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.other.CouponFragment;
import net.velnebex.passport.android.fragment.other.CouponFragment.CouponFragmentCallback;
import net.velnebex.passport.android.view.activity.WebViewActivity;

public class CouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for inflating, resources, preferences and starting the detail activity;
     * CouponImageCallback also reads it through the adapter.
     */
    public Context context;
    public List<Gift> coupons;
    public CouponCallback listener;
    /**
     * Holds the most recently built barcode image; each bind of the barcode row replaces it.
     */
    public Bitmap barcodeBitmap;
    public Typeface typeface;

    public CouponAdapter(Context context, List<Gift> cartList, CouponCallback listener) {
        this.context = context;
        this.coupons = cartList;
        this.listener = listener;
        // Loaded once per adapter from the app assets and applied to the barcode number on every
        // bind.
        typeface = Typeface.createFromAsset(context.getAssets(), "HelveticaNeueLTPro-LtCn.ttf");
    }

    /**
     * Gets the number of items in the coupons.
     */
    @Override
    public int getItemCount() {
        // Counts every entry in coupons, including the entries at positions 0 and 1, which show
        // the count and barcode rows instead of cards.
        return coupons.size();
    }

    /**
     * Get the view type of the item at the <code>position</code> for the purposes of view recycling.
     */
    @Override
    public int getItemViewType(int position) {
        CouponViewType viewType = null;
        // Positions 0 and 1 are fixed rows; position 2 and above are all cards.
        if (position == 0) {
            viewType = CouponViewType.COUNT;
        } else if (position == 1) {
            viewType = CouponViewType.BARCODE;
        } else {
            viewType = CouponViewType.CARD;
        }

        return viewType.getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder holder = null;

        if (CouponViewType.COUNT.getViewType() == viewType) {
            // couponCountArea
            View view = inflater.inflate(R.layout.coupon_count_area, parent, false);
            holder = new CouponCountHolder(view);
        } else if (CouponViewType.BARCODE.getViewType() == viewType) {
            // barcodeArea
            View view = inflater.inflate(R.layout.coupon_barcode_area, parent, false);
            holder = new CouponBarcodeHolder(view);
        } else if (CouponViewType.CARD.getViewType() == viewType) {
            // coupon recycler
            View view = inflater.inflate(R.layout.coupon_card_recycler, parent, false);
            holder = new CouponCardHolder(view);
        }

        // If viewType matches none of the three CouponViewType values, holder stays null and null
        // is returned.
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on the holder's own view type, so the branch always matches the layout that
        // onCreateViewHolder inflated for it.
        int viewType = holder.getItemViewType();

        if (CouponViewType.COUNT.getViewType() == viewType) {
            // couponCountArea
            CouponCountHolder c = (CouponCountHolder) holder;
            // The first two list entries take the count and barcode rows, so the shown number is
            // size minus 2; for example, 5 entries show 3.
            c.couponCount.setText(context.getString(R.string.coupon_count, (coupons.size() - 2)));
            c.couponCountArea.setVisibility(View.VISIBLE);

        } else if (CouponViewType.BARCODE.getViewType() == viewType) {
            // barcodeArea
            CouponBarcodeHolder c = (CouponBarcodeHolder) holder;
            c.barcodeNumber.setTypeface(typeface);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String barcodeNo = pref.getString("barcodeNo", "");
            if (barcodeNo == null || barcodeNo.equals("")) { // 取得できなかった場合は空文字列を表示する
                barcodeNo = "";
            }
            // Adds a space after every fourth character except the last one; for example,
            // "123456789" becomes "1234 5678 9", and a 12-character number gets two spaces.
            StringBuilder formattedBarcodeNo = new StringBuilder();
            for (int i = 0;i < barcodeNo.length(); i++) {
                formattedBarcodeNo.append(barcodeNo.charAt(i));
                if (((i + 1) % 4) == 0 && (i + 1) != barcodeNo.length()) {
                    formattedBarcodeNo.append(" ");
                }
            }
            c.barcodeNumber.setText(formattedBarcodeNo.toString());

            // Reads the same preference again for the barcode image, and falls back to an empty
            // string when it is missing.
            String barcodeNum = PreferenceManager.getDefaultSharedPreferences(context).getString("barcodeNo", "");
            String barcode;
            if(barcodeNum == null || barcodeNum.equals("")) barcode = "";// 取得できなかった場合は空文字列を表示する
            else barcode = barcodeNum;
            barcodeBitmap = WebUrlUtil.createBarcodeBitmap(barcode,
                    context.getResources().getDimensionPixelSize(R.dimen.barcode_image_width),
                    context.getResources().getDimensionPixelSize(R.dimen.barcode_image_height));
            // A null bitmap from createBarcodeBitmap leaves the loading indicator visible and the
            // image view untouched.
            if (barcodeBitmap == null) {
                c.barcodeLoading.setVisibility(View.VISIBLE);
            } else {
                c.barcodeLoading.setVisibility(View.INVISIBLE);
                c.barcodeImage.setImageBitmap(barcodeBitmap);
            }

            c.barcodeArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Casts listener to CouponFragmentCallback, so a tap here throws
                    // ClassCastException unless the adapter was built with that callback type.
                    CouponFragment.refreshCoupons(((CouponFragmentCallback) listener).fragment);
                }
            });
            c.barcodeArea.setVisibility(View.VISIBLE);

        } else if (CouponViewType.CARD.getViewType() == viewType) {
            // coupon recycler
            CouponCardHolder c = (CouponCardHolder) holder;
            // Cards index coupons with the raw adapter position, so each card's Gift sits at the
            // same index as its row.
            if (!TextUtils.isEmpty(coupons.get(position).giftImageUrl)) {
                c.noCouponImageLabel.setVisibility(View.GONE);
                c.couponImage.setVisibility(View.VISIBLE);
                c.couponImageLoading.setVisibility(View.VISIBLE);
                // The loading indicator stays visible until CouponImageCallback receives a
                // non-null bitmap and hides it.
                ImageLoader.displayImageWithOptions(context, coupons.get(position).giftImageUrl,
                        null, c.couponImage, null, -1, -1,
                        new CouponImageCallback(this, c.couponImage, c.couponImageLoading), true);
            } else {
                // no image
                c.noCouponImageLabel.setVisibility(View.VISIBLE);
                // With no image URL, the image and its spinner are removed from layout, and only
                // the no-image label shows.
                c.couponImage.setVisibility(View.GONE);
                c.couponImageLoading.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(coupons.get(position).giftDetailUrl)) {
                c.couponCardBase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured when this holder was bound, and passes
                        // giftDetailUrl twice with giftName between the two.
                        context.startActivity(WebViewActivity.newWebViewIntent(context, coupons.get(position).giftDetailUrl, coupons.get(position).giftName, coupons.get(position).giftDetailUrl));
                    }
                });
            } else {
                // A recycled holder may still carry the previous gift's listener; clearing it
                // makes a card without a detail URL do nothing on tap.
                c.couponCardBase.setOnClickListener(null);
            }
        }

    }
}
