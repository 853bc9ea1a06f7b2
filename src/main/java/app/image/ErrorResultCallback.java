package app.image;

/**
 * HttpCallback delivers on the main looper; early failures in HttpRequester arrive on the calling
 * thread.
 */
public interface ErrorResultCallback {

    /**
     * Called when response status is less than 400
     * @param response successful response body in string
     */
    void onSuccess(String response);

    /**
     * Called when load failed in any way
     * @param e exception thrown including network error and http error >= 400
     */
    void onFailure(Throwable e);

}
