package app.net;

import com.fasterxml.jackson.databind.JsonNode;

import f.d0;

import java.io.IOException;

/**
 * Sends "kurogo/outbound_link"; any parsed node is accepted without reading it.
 */
public class OutboundLinksRequest extends BaseRequest {

    public OutboundLinksRequest() {
        super("kurogo", "outbound_link");
    }

    @Override
    public void a(f.e_2 call, d0 response) throws IOException {
        super.a(call, response);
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
