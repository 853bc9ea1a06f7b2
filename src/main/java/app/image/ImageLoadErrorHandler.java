/*
 * Turns an image load error into a null bitmap delivered to the ImageLoadedCallback through the
 * given Handler. It does this by posting an ImageLoadFailureRunnable that reads this object's
 * callback field.
 */
package app.image;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

/**
 * On image load error, posts a null bitmap to the callback
 */
public class ImageLoadErrorHandler implements ImageCallback {
    public final View progressView;
    public final Handler handler;
    public final ImageLoader.ImageLoadedCallback callback;
    public final ImageView imageView;
    public final int reqWidth;

    public ImageLoadErrorHandler(ImageView view, int width,
                                 ImageLoader.ImageLoadedCallback callback, View pbImageLoading,
                                 Handler handler) {
        imageView = view;
        reqWidth = width;
        this.callback = callback;
        progressView = pbImageLoading;
        this.handler = handler;
    }

    public void onError(Throwable e) {
        // With no callback the error is dropped. The view, width and progress fields are not used
        // here.
        if (callback != null) {
            handler.post(new ImageLoadFailureRunnable(this));
        }
    }
}
