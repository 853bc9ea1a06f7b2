/*
 * Shows a maintenance screen with a message and a learn-more link taken from the GeneralItem
 * passed in the arguments. When a member barcode is stored in preferences, it also shows that
 * barcode as grouped digits and an image. Tapping the barcode calls the base class's
 * holdBrightness through onBarcodeClick, and the link click is handled by
 * MaintenanceWebClickListener.
 */
package net.velnebex.passport.android.view.fragment.maintenance;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.page.WebUrlUtil;
import app.maintenance.listeners.MaintenanceWebClickListener;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.model.GeneralItem;

/**
 * 画面基幹メンテナンスのFragment
 *
 */
public class MaintenanceFragment extends MujiBaseFragment {

    public View rootView;
    public GeneralItem item;
    public Bitmap barcodeImage;

    public View loadingView = null;

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup vg, Bundle b) {

        Bundle bundle = this.getArguments();
        // The arguments must carry KEY_MAINTENANCE_ITEM; with no arguments this line throws, and a
        // missing item fails later at item.option1.
        this.item = bundle.getParcelable("KEY_MAINTENANCE_ITEM");

        rootView = i.inflate(R.layout.fragment_maintenance, vg, false);
        loadingView = rootView.findViewById(R.id.maintenance_barcode_loading);
        // The typeface is loaded on every call but is only applied to the barcode number.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLTPro-LtCn.ttf");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String barcodeNo = sp.getString("barcodeNo", "");
        // Treats a missing value as empty, so the whole barcode block is skipped.
        if (barcodeNo == null || barcodeNo.equals("")) {
            barcodeNo = "";
        }

        // バーコード領域を設定
        if (!barcodeNo.isEmpty()) {

            // バーコードをTap時の機能
            ConstraintLayout barcodeLayout = (ConstraintLayout) rootView.findViewById(R.id.maintenance_barcode_area);
            barcodeLayout.setOnClickListener(barcodeClickListener);

            // 番号のフォーマットを設定（4桁毎に空白の挿入）
            StringBuilder format = new StringBuilder();
            for (int j = 0; j < barcodeNo.length(); j++) {
                format.append(barcodeNo.charAt(j));
                // Inserts a space after every fourth digit except at the end: "1234567890" becomes
                // "1234 5678 90", and "12345678" becomes "1234 5678" with no trailing space.
                if ((j + 1) % 4 == 0 && (j + 1) != barcodeNo.length()) {
                    format.append(" ");
                }
            }

            // 番号を定義
            TextView barcodeNoText = rootView.findViewById(R.id.maintenance_barcode_number);
            barcodeNoText.setTypeface(typeFace);
            barcodeNoText.setText(format.toString());

            // バーコードのイメージを表示
            ImageView ImageView = rootView.findViewById(R.id.maintenance_barcode_image);
            // The bitmap is generated at the pixel size of the barcode dimension resources.
            int barcodeWidth = getResources().getDimensionPixelSize(R.dimen.barcode_image_width);
            int barcodeHeight = getResources().getDimensionPixelSize(R.dimen.barcode_image_height);
            barcodeImage = WebUrlUtil.createBarcodeBitmap(barcodeNo, barcodeWidth, barcodeHeight);

            // もしバーコードのイメージを出来ない状態が発生すると、ローディングを表示
            if (barcodeImage == null) {
                // A null bitmap makes the loading indicator visible in place of the image; the
                // null is still set on the view.
                loadingView.setVisibility(View.VISIBLE);
            }
            ImageView.setImageBitmap(barcodeImage);

        }

        // メンテナンスメッセジを定義
        TextView message = rootView.findViewById(R.id.maintenance_message_text);
        // option1 supplies the message text and option2 the link text.
        message.setText(item.option1);

        // リンクメッセジを定義
        TextView link = rootView.findViewById(R.id.maintenance_link_learn_more);
        link.setText(item.option2);
        link.setOnClickListener(new MaintenanceWebClickListener(this));

        return rootView;

    }

    @Override
    public void onPortraitReady() {

        this.hideActionBar();
        this.setActionBarTitle(this.getString(R.string.maintenance_title));

    }

    public static void onBarcodeClick(MaintenanceFragment fragment) {

        // Static entry point that both the anonymous barcode listener and other callers use to
        // reach the base class's holdBrightness.
        fragment.holdBrightness();

    }

    // Listener: バーコードをClickした時のリアクション
    public View.OnClickListener barcodeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MaintenanceFragment.onBarcodeClick(MaintenanceFragment.this);
        }
    };

}
