package app.image;

/**
 * Declares no methods; ImageLoadErrorHandler implements it.
 */
public interface ImageCallback {
}
