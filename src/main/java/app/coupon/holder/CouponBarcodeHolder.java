/*
 * Recycler view holder for a coupon barcode row. It caches the barcode image, its loading spinner,
 * the no-image message, the number text and the enclosing area.
 */
package app.coupon.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import net.velnebex.passport.android.fi.R;

/**
 * バーコードホルダー
 */
public class CouponBarcodeHolder extends RecyclerView.ViewHolder {
    public ImageView barcodeImage;
    public ProgressBar barcodeLoading;
    public TextView barcodeErrorView;
    public TextView barcodeNumber;
    public ConstraintLayout barcodeArea;

    public CouponBarcodeHolder(View view) {
        super(view);
        // Each lookup searches only the row view passed in, once per holder; an id absent from
        // that layout leaves its field null.
        barcodeLoading = view.findViewById(R.id.barcode_loading);
        barcodeErrorView = view.findViewById(R.id.barcode_no_image_message);
        barcodeImage = view.findViewById(R.id.barcode_image);
        barcodeNumber = view.findViewById(R.id.barcode_number);
        barcodeArea = view.findViewById(R.id.coupon_barcode_area);
    }
}
