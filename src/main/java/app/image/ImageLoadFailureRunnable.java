/*
 * When run, delivers a null bitmap to the error handler's callback; the code that posts it checks
 * that the callback is non-null first.
 */
package app.image;

public class ImageLoadFailureRunnable implements Runnable {
    public final ImageLoadErrorHandler errorHandler;

    public ImageLoadFailureRunnable(ImageLoadErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void run() {
        errorHandler.callback.onBitmapReady(null);
    }
}
