package app.image;

/**
 * A failed image load; ImageLoadErrorHandler implements it.
 */
public interface ImageCallback {
    void onError(Throwable e);
}
