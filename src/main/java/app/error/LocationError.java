/*
 * Location error subclass, parceled under the Location tag, with a factory that fills title and
 * detail from string resources by code.
 */
package app.error;

import app.resources.ids.StringIds;

import welbemex.kurogo.application.KurogoApplication;

public class LocationError extends KurogoError {

    public static final Creator<KurogoError> CREATOR = KurogoError.CREATOR;

    public LocationError(int code, String title, String detail) {
        super(code, title, detail);
    }

    /**
     * The detail is the caller's message, or, when that is null, the timeout detail for code 253
     * and "" for any other code. Titles exist only for 253 and 254, so forCode(254, null) gives
     * the disabled title with an empty detail, and forCode(1, null) leaves both empty.
     */
    public static LocationError forCode(int code, String message) {
        String title = "";

        if (null == message) {
            switch (code) {
                case 253:
                    message = KurogoApplication.instance.getResources().getString(StringIds.error_location_timeout_detail);
                    break;
                default:
                    message = "";
            }
        }

        switch (code) {
            case 253:
                title = KurogoApplication.instance.getResources().getString(StringIds.error_location_timeout);
                break;
            case 254:
                title = KurogoApplication.instance.getResources().getString(StringIds.error_location_disabled);
                break;
            default:
        }

        return new LocationError(code, title, message);
    }
}
