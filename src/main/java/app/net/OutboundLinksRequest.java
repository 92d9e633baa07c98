/*
 * Requests the "outbound_link" endpoint and accepts any reply node; the send and onResponse
 * overrides only delegate to BaseRequest.
 */
package app.net;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

public class OutboundLinksRequest extends BaseRequest {

    public OutboundLinksRequest() {
        super("kurogo", "outbound_link");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
    }

    @Override
    public void send() {
        super.send();
    }

    @Override
    public boolean accept(JsonNode n) {
        return true;
    }
}
