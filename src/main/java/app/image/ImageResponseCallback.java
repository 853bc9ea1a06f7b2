package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import b.y.w;

import g.e0;

import java.io.IOException;

import net.velnebex.passport.android.fi.R;

/**
 * Handles the result of one image download. On success the body is written to the cache, then the
 * cached file is decoded on the handler's thread and shown. Failures reach the listener as
 * onError.
 */
public class ImageResponseCallback implements g.g_2 {
    public final ImageLoader request;
    public final Handler handler;
    public final ImageCallback listener;
    public final Context context;
    public final CacheManager.CacheType imageType;
    public final String imageKey;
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
     * On network failure, nothing is reported once request.called.m() holds. Otherwise the
     * listener gets a generic network error message instead of the IOException.
     */
    @Override
    public void b(g.f_2 call, final IOException e) {
        if (request.called.m()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener may be null here, so a load without a listener does not throw on
                // the handler thread.
                if (listener != null) {
                    listener.onError(new Exception(context.getString(R.string.network_error)));
                }
            }
        });
    }

    @Override
    public void a(g.f_2 call, final e0 response) {
        final int code = response.e_4;
        if (response.l()) {
            final boolean result;
            try {
                // A response without a body counts as a failed write and ends in onError(null).
                if (response.h != null) {
                    byte[] bytes = response.h.i();
                    // Any type other than BARCODE is written under IMAGE.
                    if (imageType == CacheManager.CacheType.BARCODE) {
                        result = CacheManager.writeFile(context, imageKey, CacheManager.CacheType.BARCODE, bytes, false);
                    } else {
                        result = CacheManager.writeFile(context, imageKey, CacheManager.CacheType.IMAGE, bytes, false);
                    }
                } else {
                    result = false;
                }
            } catch (final Exception e) {
                w.Q();
                e.getLocalizedMessage();
                if (request.called.m()) {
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
            // Checked again after the write, so the result is dropped if request.called.m() now
            // holds.
            if (request.called.m()) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (result) {
                        String tag = request.tag;
                        // The image is decoded from the cached file, not from the downloaded
                        // bytes.
                        Bitmap bitmap = ImageLoader.decodeSampledBitmap(context, CacheManager.getCachedPath(context, imageKey, imageType), width);
                        // This cast requires the listener on the success path to be an
                        // ImageLoader.ImageViewCallback.
                        ImageLoader.ImageViewCallback target = (ImageLoader.ImageViewCallback) listener;
                        // Only show the image if the view still expects this request
                        if (tag.equals(target.imageView.getTag())) {
                            int targetWidth = target.targetWidth;
                            // A targetWidth of -1 keeps the view's own layout size.
                            if (targetWidth != -1 && bitmap != null) {
                                // The aspect ratio is kept: a 400x300 bitmap with targetWidth 200
                                // gives 300*200/400 = 150. Integer division truncates.
                                int height = bitmap.getHeight() * targetWidth / bitmap.getWidth();
                                target.imageView.getLayoutParams().width = target.targetWidth;
                                target.imageView.getLayoutParams().height = height;
                            }
                            target.imageView.setImageBitmap(bitmap);
                            ImageLoader.OnImageLoadedListener loadedListener = target.loadedListener;
                            if (loadedListener != null) {
                                loadedListener.onImageLoaded(bitmap);
                            }
                            View progressView = target.progressView;
                            if (progressView != null) {
                                progressView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        listener.onError(null);
                    }
                }
            });
        } else if (listener != null) {
            new ImageLoadException(code, response.h.I());
            listener.onError(null);
        }
    }
}
