/*
 * Native error subclass, parceled under the Native tag, built from an exception or from a code
 * whose title and default detail come from string resources.
 */
package app.error;

import app.resources.ids.StringIds;

import welbemex.kurogo.application.KurogoApplication;

public class NativeError extends KurogoError {

    public static final Creator<KurogoError> CREATOR = KurogoError.CREATOR;

    public NativeError(int code, String title, String detail) {
        super(code, title, detail);
    }

    /**
     * Always uses code 6938 and the same title resource as forCode(6938, ...). The exception's
     * message becomes the detail and may be null, which getDetail turns into "".
     */
    public static NativeError fromException(Exception e) {
        return new NativeError(6938,
                KurogoApplication.instance.getResources().getString(StringIds.error_json_parse),
                e.getMessage());
    }

    /**
     * The title is always chosen by code, independent of the message. The detail is the caller's
     * message unless that is null, in which case a default is looked up by code. For example,
     * forCode(113, "x") keeps "x" as the detail but still takes the title for 113.
     */
    public static NativeError forCode(int code, String message) {
        String title = "";

        // Default details exist for six codes; any other code with a null message gets an empty
        // detail.
        if (null == message) {
            switch (code) {
                case 6938:
                    message = KurogoApplication.instance.getResources().getString(StringIds.error_json_parse_detail);
                    break;
                case 113:
                    message = KurogoApplication.instance.getResources().getString(StringIds.error_not_connected_detail);
                    break;
                case 111:
                    message = KurogoApplication.instance.getResources().getString(StringIds.error_connection_not_established_detail);
                    break;
                case 51345:
                    message = KurogoApplication.instance.getResources().getString(StringIds.error_bad_address_detail);
                    break;
                case 7325:
                    message = KurogoApplication.instance.getResources().getString(StringIds.error_server_not_kurogo_detail);
                    break;
                case 8643:
                    message = KurogoApplication.instance.getResources().getString(StringIds.error_server_not_supported_detail);
                    break;
                default:
                    message = "";
            }
        }

        // The title switch covers eight codes, including 25235 and 114, which have no default
        // detail, so forCode(114, null) yields that title with detail "". Codes not listed keep an
        // empty title.
        switch (code) {
            case 51345:
                title = KurogoApplication.instance.getResources().getString(StringIds.error_bad_address);
                break;
            case 6938:
                title = KurogoApplication.instance.getResources().getString(StringIds.error_json_parse);
                break;
            case 113:
                title = KurogoApplication.instance.getResources().getString(StringIds.error_not_connected);
                break;
            case 111:
                title = KurogoApplication.instance.getResources().getString(StringIds.error_connection_not_established);
                break;
            case 7325:
                title = KurogoApplication.instance.getResources().getString(StringIds.error_server_not_kurogo);
                break;
            case 25235:
                title = KurogoApplication.instance.getResources().getString(StringIds.error_too_many_redirects);
                break;
            case 114:
                title = KurogoApplication.instance.getResources().getString(StringIds.server_not_configured_title);
                break;
            case 8643:
                title = KurogoApplication.instance.getResources().getString(StringIds.error_server_not_supported);
                break;
            default:
        }

        return new NativeError(code, title, message);
    }


}
