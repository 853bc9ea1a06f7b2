/*
 * Handles the HTTP reply for one image download. A successful body is written to the cache through
 * CacheManager.writeFile, and the cached file is then decoded at the given width and shown in the
 * listener's ImageView. Failures go to listener.onError. Every listener call is posted to handler,
 * so it runs on that handler's thread rather than on the thread delivering the reply. Results are
 * dropped once request.call is canceled. The view is updated only while its tag still equals
 * request.requestTag, so a view reused for a newer request keeps that request's image.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import net.velnebex.passport.android.fi.R;

public class ImageResponseCallback implements Callback {
    public final ImageLoader request;
    public final Handler handler;
    public final ImageCallback listener;
    public final Context context;
    public final CacheManager.CacheType imageType;
    public final String imageKey;
    /**
     * Passed to ImageLoader.decodeSampledBitmap as the decode width.
     */
    public final int width;

    public ImageResponseCallback(ImageLoader request, Handler handler, ImageCallback listener, Context context, CacheManager.CacheType imageType, String imageKey, int width) {
        this.request = request;
        this.handler = handler;
        this.listener = listener;
        this.context = context;
        this.imageType = imageType;
        this.imageKey = imageKey;
        this.width = width;
    }

    /**
     * On network failure, nothing is reported once request.call.isCanceled() holds. Otherwise the
     * listener gets a generic network error message instead of the IOException.
     */
    @Override
    public void onFailure(Call call, final IOException e) {
        if (request.call.isCanceled()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(new Exception(context.getString(R.string.network_error)));
                }
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        // Captured up front for the ImageLoadException built on the non-success path.
        final int code = response.code();
        if (response.isSuccessful()) {
            final boolean result;
            try {
                // A missing body counts as a failed write, which ends in onError(null) below.
                if (response.body() != null) {
                    byte[] bytes = response.body().bytes();
                    // Only BARCODE keeps its own cache type here; every other imageType is stored
                    // as IMAGE.
                    if (imageType == CacheManager.CacheType.BARCODE) {
                        result = CacheManager.writeFile(context, imageKey, CacheManager.CacheType.BARCODE, bytes, false);
                    } else {
                        result = CacheManager.writeFile(context, imageKey, CacheManager.CacheType.IMAGE, bytes, false);
                    }
                } else {
                    result = false;
                }
            } catch (final Exception e) {
                // Exceptions from reading the body or writing the file are forwarded as they are,
                // unless the call was canceled meanwhile.
                if (request.call.isCanceled()) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(e);
                    }
                });
                return;
            }
            // Checked again after the write, so the result is dropped if request.call.isCanceled() now
            // holds.
            if (request.call.isCanceled()) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (result) {
                        String tag = request.requestTag;
                        // Reads back the file just written, on the handler thread; the null check
                        // below allows for no bitmap being returned.
                        Bitmap bitmap = ImageLoader.decodeSampledBitmap(context, CacheManager.getCachedPath(context, imageKey, imageType), width);
                        // This cast requires the listener on the success path to be an
                        // ImageLoadErrorHandler.
                        ImageLoadErrorHandler target = (ImageLoadErrorHandler) listener;
                        // Only show the image if the view still expects this request
                        if (tag.equals(target.imageView.getTag())) {
                            int targetWidth = target.reqWidth;
                            // A reqWidth of -1 keeps the view's current layout size; otherwise the
                            // view takes reqWidth and a height that keeps the bitmap's aspect
                            // ratio.
                            if (targetWidth != -1 && bitmap != null) {
                                // Multiplying before dividing keeps integer precision: a 400x300
                                // bitmap at reqWidth 200 gives 300*200/400 = 150, whereas
                                // 300/400*200 would give 0.
                                int height = bitmap.getHeight() * targetWidth / bitmap.getWidth();
                                target.imageView.getLayoutParams().width = target.reqWidth;
                                target.imageView.getLayoutParams().height = height;
                            }
                            target.imageView.setImageBitmap(bitmap);
                            ImageLoader.ImageLoadedCallback loadedListener = target.callback;
                            if (loadedListener != null) {
                                loadedListener.onBitmapReady(bitmap);
                            }
                            View progressView = target.progressView;
                            if (progressView != null) {
                                progressView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // Covers both a missing body and writeFile returning false; the listener
                        // gets null rather than an exception.
                        listener.onError(null);
                    }
                }
            });
        } else if (listener != null) {
            // The body is read before posting, on the thread delivering the reply; with a null
            // listener a non-success reply is ignored and its body is never read.
            final ImageLoadException error = new ImageLoadException(code, response.body().string());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
    }
}
