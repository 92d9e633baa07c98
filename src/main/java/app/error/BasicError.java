/*
 * Plain error subclass that parcels through the shared creator under the type tag Basic.
 */
package app.error;

public class BasicError extends KurogoError {

    public static final Creator<KurogoError> CREATOR = KurogoError.CREATOR;

    public BasicError(int code, String title, String detail) {
        super(code, title, detail);
    }

}
