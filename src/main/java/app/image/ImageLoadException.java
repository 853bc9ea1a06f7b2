/*
 * Checked exception whose message is the response text passed in.
 */
package app.image;

public class ImageLoadException extends Exception {
    public ImageLoadException(int code, String resMsg) {
        super(resMsg);
    }
}
