/*
 * Shows an image from a URL in an ImageView, first from the disk copy in the IMAGE cache folder
 * and then from the network. displayImageWithOptions decodes the cached file on a background
 * loader and shows it. It then asks loadImageFromNetwork for a fresh copy when the file is missing
 * or older than five minutes. The view's tag holds the identifier of the newest request, and the
 * cache loader drops its result once the tag has moved on. decodeSampledBitmap and
 * decodeFileWithRetry choose a sample size from the file's bounds and halve the decode size on
 * memory errors.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.loader.content.AsyncTaskLoader;

import app.util.HttpCalls;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * Display image from url, will download and cache it
 *
 * @see CacheManager
 */
public class ImageLoader {
    /**
     * Width value meaning no fixed width: the view keeps its layout size, and decoding scales to
     * the display width.
     */
    public static final int MATCH_PARENT = -1;
    /**
     * A fresh random identifier for each instance; loadImageFromNetwork stores it as the view's
     * tag.
     */
    public String requestTag = UUID.randomUUID().toString();
    public okhttp3.Call call;


    /**
     * Load image from URL with default 0 in parameters
     */
    public static void displayImage(Context context, String url, Drawable placeHolderResource, ImageView imageView, View pbImageLoading, int width) {
        displayImageWithOptions(context, url, placeHolderResource, imageView,
                pbImageLoading, width, MATCH_PARENT, null, true);
    }

    /**
     * Display image without place holder
     */
    public static void displayImageNoPlaceholder(Context context, String url, ImageView imageView, View pbImageLoading) {
        displayImage(context, url, null, imageView, pbImageLoading, MATCH_PARENT);
    }

    public static void displayImageWithOptions(Context context, String url, Drawable placeHolderResource, ImageView imageView, View pbImageLoading, int width, int sampleScaling, ImageLoadedCallback callback, boolean cancelLast) {
        // While the tag is null, any loader still in flight for this view accepts its result,
        // until a new tag is set below.
        imageView.setTag(null);
        if (url == null || url.length() == 0) {
            // An empty URL gets a fresh random tag that no earlier request can match. It then
            // shows the placeholder and reports a null bitmap.
            imageView.setTag(UUID.randomUUID().toString());
            imageView.setImageDrawable(placeHolderResource);
            if (pbImageLoading != null) {
                pbImageLoading.setVisibility(View.GONE);
            }

            if (callback != null) {
                callback.onBitmapReady(null);
            }
        } else {
            if (cancelLast) {
                final String requestTag = UUID.randomUUID().toString();
                int specificWidth = width;
                // Decodes the cached file off the main thread. deliverResult acts only while the
                // view's tag is null or still equals this request's tag.
                new AsyncTaskLoader<Bitmap>(context) {
                    @Override
                    public Bitmap loadInBackground() {
                        String path = CacheManager.getCachedPath(context, url, CacheManager.CacheType.IMAGE);
                        return ImageLoader.decodeSampledBitmap(context, path, specificWidth);
                    }

                    @Override
                    public void deliverResult(Bitmap bitmap) {
                        super.deliverResult(bitmap);
                        if (imageView.getTag() == null || imageView.getTag().equals(requestTag)) {
                            if (bitmap != null) {
                                int calcHeight = MATCH_PARENT;
                                if (width != MATCH_PARENT) {
                                    // The height keeps the bitmap's aspect ratio using integer
                                    // math: an 800x600 bitmap at width 400 gives 600*400/800 =
                                    // 300.
                                    calcHeight = bitmap.getHeight() * width / bitmap.getWidth();
                                    imageView.getLayoutParams().width = width;
                                    imageView.getLayoutParams().height = calcHeight;
                                }

                                imageView.setImageBitmap(bitmap);
                                if (callback != null) {
                                    callback.onBitmapReady(bitmap);
                                }

                                if (pbImageLoading != null) {
                                    pbImageLoading.setVisibility(View.GONE);
                                }

                                // check if cache is expired, load new one when expired or missing
                                // change connectionExpire to change the expired time
                                boolean isExpired = true;
                                // 300,000 ms is five minutes. A cached file younger than that is
                                // kept and no network load starts; an older or missing file falls
                                // through to a reload.
                                final long connectionExpire = 300_000;
                                String path = CacheManager.getCachedPath(context, url, CacheManager.CacheType.IMAGE);
                                File file = new File(path);
                                if (file.exists()) {
                                    long lastModified = file.lastModified();
                                    long now = new Date().getTime();
                                    isExpired = now - lastModified > connectionExpire;
                                }
                                if (!isExpired) {
                                    return;
                                }
                            } else {
                                // With no cached bitmap, the placeholder and a visible progress
                                // view are shown while the network load runs.
                                imageView.setImageDrawable(placeHolderResource);
                                if (pbImageLoading != null) {
                                    pbImageLoading.setVisibility(View.VISIBLE);
                                }
                            }

                            // sampleScaling arrives as loadImageFromNetwork's timeout parameter.
                            // MATCH_PARENT (-1) is not positive, so the 30-second default applies
                            // in that case.
                            loadImageFromNetwork(context, url, imageView, pbImageLoading, width, sampleScaling, callback);
                        }
                    }
                    // start load
                }.forceLoad();

                // set this async load tag
                imageView.setTag(requestTag);
            } else {
                // Without cancelLast the cache is not read and the image is always fetched.
                loadImageFromNetwork(context, url, imageView, pbImageLoading, width, sampleScaling, callback);
            }
        }
    }

    public static void loadImageFromNetwork(Context context, String url, ImageView imageView,
                                             View pbImageLoading, int width,
                                             int timeout, final ImageLoadedCallback callback) {
        imageView.clearAnimation();
        // The no-argument Handler binds to the calling thread's Looper, so failure posts run on
        // that thread; the network response uses a separate main-thread handler.
        final Handler handler = new Handler();
        ImageLoader imageLoader = new ImageLoader();
        // call inner callback to call another callback
        ImageLoadErrorHandler run = new ImageLoadErrorHandler(imageView, width, callback, pbImageLoading, handler);

        if (url == null) {
            // A null URL reports failure through the error handler, which posts a null bitmap if a
            // callback exists.
            run.onError(new Exception());
        } else {
            // Any timeout of zero or less becomes 30,000 ms.
            if (timeout <= 0) {
                // default timeout param
                timeout = 1000 * 30;
            }
            try {
                imageLoader.call = HttpCalls.get(url,timeout);
                //path=>cacheDir/category/md5(url)
                CacheManager.CacheType dirType = CacheManager.CacheType.IMAGE;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The response goes to ImageResponseCallback together with the IMAGE cache type,
                // the URL, the width and the error handler.
                imageLoader. call.enqueue(new ImageResponseCallback(imageLoader, mainHandler, run, context, dirType, url, width));
            } catch (IllegalArgumentException e) {
                // A URL that HttpCalls rejects with IllegalArgumentException ends like the other
                // errors: a null bitmap posted to the callback.
                if (run.callback != null) {
                    run.handler.post(new ImageLoadFailureRunnable(run));
                }
            }
        }

        // set this async load tag
        imageView.setTag(imageLoader.requestTag);
    }

    public interface ImageLoadedCallback {
        /**
         * Called on bitmap ready, all bitmap return will check scale, not only cache
         *
         * @param bitmap returned bitmap
         */
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * Decode the file, scaled down to the display width or sized to the given width
     */
    public static Bitmap decodeSampledBitmap(Context context, String path, int specificWidth) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        int scale = 1;
        // without a given width, add a sample scale when the image is wider than the display
        if (specificWidth == MATCH_PARENT) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            if (size.x < options.outWidth) {
                // The scale is one more than the rounded ratio: a 3000-pixel-wide image on a
                // 1080-pixel display gives 3000/1080 ≈ 2.78, rounded to 3, so the scale is 4.
                scale = 1 + Math.round((float) options.outWidth / size.x);
            }
            // The fresh options clear inJustDecodeBounds, so the second pass decodes pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            // with a given width, keep the aspect ratio for the height
        } else if (options.outWidth != 0 && options.outHeight != 0) {
            final int width = options.outWidth;
            final int height = options.outHeight;
            // The target height keeps the aspect ratio; for example, a 1000x750 image at width 500
            // gives 375.
            int outHeight = specificWidth * height / width;
            options = new BitmapFactory.Options();
            options.outWidth = specificWidth;
            options.outHeight = outHeight;
            if (specificWidth > 0 && specificWidth < width) {
                // An integer ratio rounded down: a 1000-pixel-wide image at width 300 gives 3.
                // Widths not smaller than the image, and non-positive widths, keep a scale of 1.
                scale = width / specificWidth;
            }
            options.inSampleSize = scale;
        }

        // When the else-if branch is skipped, the options still have inJustDecodeBounds set, so
        // this decode returns null instead of pixels.
        return decodeFileWithRetry(path, options);
    }

    /**
     * Decode bitmap from file path error recursive halves bitmap size
     * */
    public static Bitmap decodeFileWithRetry(String path, BitmapFactory.Options options) {
        Bitmap decodedBitmap;
        try {
            decodedBitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError error) {
            // Each OutOfMemoryError doubles the sample size, treating 0 as 1, so retries go 1, 2,
            // 4 and so on. The caller's options object is changed too.
            options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
            decodedBitmap = decodeFileWithRetry(path, options);
        }

        return decodedBitmap;
    }
}
