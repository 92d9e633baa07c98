/*
 * Fetches the "navigation" endpoint with the current location parameters and loads the reply
 * through NavigationLoader. The static loading flag is shared across instances: send does nothing
 * while it is set, and both onResponse and onFailure clear it.
 */
package app.net;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import app.page.model.NavigationLoader;
import app.site.LocationProvider;

public class NavigationRequest extends BaseRequest implements Callback, ResponseParser.NodeHandler {

    public static volatile boolean loading = false;

    public NavigationRequest() {
        super("kurogo", "navigation");

        // Add location params here
        LocationProvider locationProvider = LocationProvider.getInstance();
        // Location parameters are taken once, when the request is constructed, not when it is
        // sent.
        addQueryParams(locationProvider.getLocationParams());
    }

    @Override
    public void onFailure(Call call, IOException e) {
        super.onFailure(call, e);
        loading = false;
    }

    @Override
    public void send() {
        if (!loading) {
            loading = true;
            super.send();
        }

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        loading = false;
    }

    @Override
    public boolean accept(JsonNode n) {
        return NavigationLoader.loadNavigation(n);
    }
}
