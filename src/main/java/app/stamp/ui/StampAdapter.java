/*
 * Shows a list of check-in stamps. Binding a row swaps the image URL's {size} placeholder for a
 * density-based size and loads it with StampImageCallback. That callback calls applyStampEffect,
 * which derives a seed from the stamp index and uses it to scale, centre, rotate, fade and tint
 * the image. The seed depends only on the index, so a given stamp always looks the same. The row
 * title follows the sort type, and the date and time come from the check-in timestamp.
 */
package app.stamp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.model.ShopCheckin;
import app.util.AppUtils;

import java.util.List;
import java.util.Locale;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.shopSearch.StampBookFragment;

/**
 * Basic adapter to show stamp list
 */
public class StampAdapter extends RecyclerView.Adapter {

    /**
     * Six tint colours as hex strings, parsed by Color.parseColor when a stamp is tinted.
     */
    public enum StampColor {

        GREEN("#7fbe26"), BLUE("#4b8cca"), ORANGE("#e67751"), LIGHT_BLUE("#6bc7f1"), YELLOW(
                "#f9be00"), PURPLE("#8d80bb");


        public final String color;

        StampColor(final String color) {
            this.color = color;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * Chooses the title text per row: shop name for CheckIn, region name otherwise; it must not be
     * null.
     */
    public StampBookFragment.SortType stampBookType;
    public List<ShopCheckin> stamps;
    public Context context;

    /**
     * Crypt stamp index and use it to rotate, transparent stamp images
     * @param input stamp index
     * @return crypted result
     */
    private static int cryptData(final int input) {
        // One linear congruential step: the int multiply wraps modulo 2^32 and the mask clears the
        // sign bit, so the result is always 0 to 2147483647 and the % operations below never go
        // negative. Index 0 gives 12345 and index 1 gives 1103527590.
        final int a = 1103515245;
        final int c = 12345;
        final int mod = 0x7fffffff;

        return (a * input + c) & mod;
    }

    /**
     * apply stamp effect to stamp image
     *
     * @param adapter adapter
     * @param stampImage original image
     * @param image loaded image
     * @param stampIndex index of stamp
     */
    public static void applyStampEffect(final StampAdapter adapter, final AppCompatImageView stampImage,
                                               final Bitmap image, final int stampIndex) {
        // crypt input value
        final int stampSeed = cryptData(stampIndex);

        // transparent seed
        final int transSeed = 500;

        // rotate seed
        final int rotateSeed = 2000;

        // color seed
        final int colorSeed = 10;

        final int stampViewWidth = adapter.context.getResources().
                getDimensionPixelSize(R.dimen.stamp_image_width);

        final int stampViewHeight = adapter.context.getResources().
                getDimensionPixelSize(R.dimen.stamp_image_height);

        //scale the loaded stamp image relative to the stamp view width
        final double stampRatio = 0.76;

        // The image is 76% of the view width, and the height keeps the aspect ratio; for example,
        // a 200px view and a square bitmap give 152x152.
        final int imageWidth = (int) (stampViewWidth * stampRatio);

        //calculate scaled image height from we got scaled image width
        final int imageHeight = image.getHeight() * imageWidth / image.getWidth();

        // scale original stamp image
        final Bitmap scaledStamp = Bitmap.createScaledBitmap(image, imageWidth,
                imageHeight, true);
        stampImage.setImageBitmap(scaledStamp);

        // transform by using center square image position
        // create stamp image matrix
        final Matrix stampMatrix = new Matrix();
        // Integer halves of the leftover space centre the scaled image inside the stamp view.
        stampMatrix.postTranslate((stampViewWidth - imageWidth) / 2, (stampViewHeight - imageHeight) / 2);

        // crypt on transparency seed
        final double imageAlpha = (double) (stampSeed % transSeed) / 1000.0;

        // rotate our stamp images
        final double preRotate = (float) ((double) ((stampSeed % rotateSeed) - (rotateSeed / 2)) /
                (rotateSeed / 2)) * (Math.PI * .125);
        // Because the rotation is applied before the translation, the image turns about its own
        // centre first. The ratio lies in [-1, 0.999] times π/8, so the angle stays within about
        // ±22.5°; seed 12345 gives 345-1000 = -655, i.e. -0.655×22.5 = -14.74°.
        stampMatrix.preRotate((float) (preRotate * (180 / Math.PI)), imageWidth / 2, imageHeight / 2);

        // setImageMatrix only takes effect under the MATRIX scale type.
        stampImage.setScaleType(ImageView.ScaleType.MATRIX);
        stampImage.setImageMatrix(stampMatrix);

        // calculate alpha value from stamp seed
        final int reverseImgAlphaInt = (int) ((float) (1 - imageAlpha) * 255.0F);

        // change transparent value
        stampImage.setImageAlpha(reverseImgAlphaInt);

        // get last digit of crypted seed
        final int colorCode = stampSeed % colorSeed;

        final StampColor stampColors;

        // Codes 1 to 5 pick their own colour, while 0 and 6 to 9 all fall to PURPLE; seed 12345
        // ends in 5 and is tinted YELLOW.
        switch (colorCode) {
            case 1:
                stampColors = StampColor.GREEN;
                break;
            case 2:
                stampColors = StampColor.BLUE;
                break;
            case 3:
                stampColors = StampColor.ORANGE;
                break;
            case 4:
                stampColors = StampColor.LIGHT_BLUE;
                break;
            case 5:
                stampColors = StampColor.YELLOW;
                break;
            default:
                stampColors = StampColor.PURPLE;
                break;
        }
        final int colorItenger = Color.parseColor(stampColors.getColor());

        //set color code to image drawable color
        stampImage.setColorFilter(colorItenger);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final StampViewHolder viewHolder = (StampViewHolder) holder;

        final ShopCheckin checkin = stamps.get(position);

        final Resources r = context.getResources();

        final String stampImg;

        // Screens with density 2.0 or more ask for 162px images, others for 121px; a null or empty
        // URL is passed to the loader unchanged.
        if (checkin.stampImg != null && !checkin.stampImg.isEmpty()) {
            final int expectedStampSize;

            //decide the expected image size by devices
            if (r.getDisplayMetrics().density >= 2.0F) {
                expectedStampSize = 162;

            } else {
                expectedStampSize = 121;
            }
            stampImg = checkin.stampImg.replace("{size}", Integer.toString(expectedStampSize));
        } else {
            stampImg = checkin.stampImg;
        }

        //load stamp image
        ImageLoader.displayImageWithOptions(context, stampImg, null, viewHolder.stampImage, null, -1, -1,
                new StampImageCallback(this, position, viewHolder), true);

        //change text by tip selected
        if (stampBookType.equals(StampBookFragment.SortType.CheckIn)) {
            final String currentStampTitle = stamps.get(position).shopName;

            viewHolder.titleView
                    .setText(currentStampTitle);
        } else {
            viewHolder.titleView
                    .setText(stamps.get(position).countryPrefName);
        }
        // The same checkinDatetime string feeds both the dd/MM/yyyy date view and the HH:mm time
        // view.
        viewHolder.dateView
                .setText(AppUtils.formatDate(stamps.get(position).checkinDatetime,
                        "yyyyMMddhhmmss", "dd/MM/yyyy", new Locale("ja","JP","JP")));

        viewHolder.timeView
                .setText(AppUtils.formatDate(stamps.get(position).checkinDatetime,
                        "yyyyMMddHHmmss", "HH:mm", new Locale("ja","JP","JP")));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        // Not attached to the parent here, because RecyclerView attaches item views itself.
        final View itemView = LayoutInflater.from(context).inflate(R.layout.stamp_recycler,
                viewGroup, false);

        return new StampViewHolder(itemView);
    }

    public StampAdapter(final Context context, final List<ShopCheckin> checkin,
                            final StampBookFragment.SortType stampBookType) {
        this.context = context;
        stamps = checkin;
        this.stampBookType = stampBookType;
    }

    @Override
    public int getItemCount() {
        return stamps.size();
    }

    /**
     * Looks up the image and three text views once per inflated row, so binding does no view
     * searches.
     */
    public static class StampViewHolder extends RecyclerView.ViewHolder {

        public AppCompatImageView stampImage;
        public TextView titleView;
        public TextView dateView;
        public TextView timeView;


        public StampViewHolder(final View view) {
            super(view);

            stampImage = (AppCompatImageView) view.findViewById(R.id.stamp_image);

            titleView = (TextView) view.findViewById(R.id.stamp_title);

            dateView = (TextView) view.findViewById(R.id.stamp_date);

            timeView = (TextView) view.findViewById(R.id.stamp_time);
        }
    }

}
