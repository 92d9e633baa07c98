/*
 * Server error subclass that parcels through the shared creator under the Server tag.
 */
package app.error;

public class ServerError extends KurogoError {

    public static final Creator<KurogoError> CREATOR = KurogoError.CREATOR;

    public ServerError(int code, String title, String detail) {
        super(code, title, detail);
    }

}
