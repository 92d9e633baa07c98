/*
 * Loads <base>/kurogo/sites.json. accept copies the "sites" value into a new object {"sites": ...}
 * and saves its JSON text as the SiteIdsList app string.
 */
package app.net;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.core.AppPrefs;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

public class SitesRequest extends BaseRequest
{
    public SitesRequest() {
        // specify module and tag
        super( "kurogo","sites" );
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Only delegates, so behaviour matches BaseRequest.
        super.onResponse(call, response);

    }

    @Override
    public boolean accept( JsonNode node ) {
        boolean result = false;
        if ( null != node )
        {
            JsonNode arrayNode = node.get( "sites" );
            if ((arrayNode != null) && !arrayNode.isNull())
            {
                // The factory starts without a codec and is then linked to its mapper.
                JsonFactory dataFactory = new JsonFactory((ObjectCodec) null);
                ObjectMapper dataMapper = new ObjectMapper(dataFactory);
                dataFactory.setCodec(dataMapper);
                ObjectNode objectNode = dataMapper.createObjectNode();
                objectNode.set("sites", arrayNode);
                // When AppPrefs.getAppPrefs returns null nothing is saved, yet the result is still
                // true.
                if (AppPrefs.getAppPrefs() != null) {
                    AppPrefs.saveAppString("SiteIdsList", objectNode.toString());
                }

                result = true;
            }
        }
        return result;
    }
}
