/*
 * Receives the decoded image for one event card and swaps the progress spinner for the picture; a
 * null bitmap leaves both views as they are.
 */
package app.delivery;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

/*
 * 画像Bitmap読込後に呼ばれるコールバック
 */
public class BitmapLoadListener implements ImageLoader.ImageLoadedCallback {

    /**
     * Both views come from the recycled holder whose bind started the load.
     */
    public final ImageView imageView;
    public final ProgressBar progressBar;

    public BitmapLoadListener(FavoriteEventAdapter adapter, ImageView imageView, ProgressBar progressBar) {
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
    }

}
