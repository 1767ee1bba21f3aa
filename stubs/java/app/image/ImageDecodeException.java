// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.image;

public class ImageDecodeException extends Exception {
    public ImageDecodeException(String message) {
        super(message);
    }

    public ImageDecodeException(Throwable cause) {
        super(cause);
    }
}
