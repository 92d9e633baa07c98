/*
 * Requests a JSON endpoint built from the site base URL, a module and a tag, and hands the parsed
 * reply to a node handler. For example, module kurogo and tag sites give <base>/kurogo/sites.json.
 * send skips a URL already in the static pendingUrls list; otherwise it adds the URL and enqueues
 * the call, and onResponse and onFailure both remove it again. A successful body is parsed by
 * ResponseParser into listener if one is set, else into this object's accept, and the parser's
 * hashes and unread count are then copied into SiteManager. Query parameters must be added before
 * send, because the full URL is the key for in-flight requests.
 */
package app.net;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.error.KurogoError;
import app.site.SiteManager;
import app.url.KgoUrl;
import app.url.MutableKgoUrl;
import app.util.UrlErrorLogKt;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;

public abstract class BaseRequest implements Callback, ResponseParser.NodeHandler {

    /**
     * Created on the first response if still null; after parsing, its hash fields and unread count
     * are read back.
     */
    public volatile ResponseParser parser;
    /**
     * When set, parsed nodes go to this handler instead of this request's own accept.
     */
    public volatile ResponseParser.NodeHandler listener;
    public app.url.KgoUrlRef url;

    /**
     * Shared by every request instance: a URL stays listed from send until its callback runs, so
     * sending the same URL again meanwhile does nothing.
     */
    public static volatile List<String> pendingUrls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Read only in onFailure; get() returns null once the Context has been collected, and that
     * null is passed on as is.
     */
    public volatile WeakReference<Context> contextRef;

    public BaseRequest(String module, String tag)
    {
        StringBuilder urlBuilder = new StringBuilder()
                .append(SiteManager.baseUrl)
                .append("/")
                .append(module)
                .append("/")
                .append(tag)
                .append(".json");

        url = app.url.KgoUrlCreator.INSTANCE.create(urlBuilder.toString());

    }

    public void send()
    {
        String url = getUrl();
        // Equal URL strings count as the same request, so two instances with identical module, tag
        // and params share one slot.
        if (!pendingUrls.contains(url)) {
            pendingUrls.add(url);
            String urlString = getUrl();

            OkHttpClient client = NetworkClient.createClient();
            Request.Builder requestBuilder = NetworkClient.createRequestBuilder( urlString );

            // With a null builder no call is enqueued and neither callback runs.
            if (null != requestBuilder) {
                Call call = client.newCall( requestBuilder.build() );
                // enqueue returns at once; OkHttp calls onResponse or onFailure later on one of
                // its own threads.
                call.enqueue( this );
            }
        }
    }

    /**
     * Each value becomes a separate parameter with the same name; url must be a MutableKgoUrl or
     * the cast throws.
     */
    public void addParamValues(String paramName, List<String> params) {
        for (String param : params) {
            ((MutableKgoUrl) url).addParam(paramName,param);
        }
    }

    public String getUrl() {
        return url.getUrlString();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Removed before any early return, so the URL can be requested again whatever the outcome.
        pendingUrls.remove(getUrl());

        // An unusable response is a missing one or a 504, which isUnusableResponse closes.
        if ( PageInterceptor.isUnusableResponse(response) )
        {
            return;
        }

        if ( null == parser ) {
            parser = new ResponseParser();
        }

        ResponseBody body;
        if (response.isSuccessful() && (body = response.body()) != null) {
            boolean result;
            // string() reads the whole body into memory and can be consumed only once.
            String s = body.string();

            if (null != listener) {
                result = parser.parseResponseJson(s, listener);
            } else {
                result = parser.parseResponseJson(s, this);
            }
            // Site hashes and the unread count are updated only after a successful parse, with a
            // base URL set and a network response present.
            if ( result && SiteManager.baseUrl != null && response.networkResponse() != null )
            {
                SiteManager.setStateHash(parser.stateHash);
                SiteManager.setDeployHash(parser.deployHash);

                SiteManager.setNavigationMenuHash(parser.navigationMenuHash);
                SiteManager.setUserMenuHash(parser.userMenuHash);

                SiteManager.setSiteConfigHash(parser.siteConfigHash);

                SiteManager.setUnreadMessageCount(parser.unreadMessageCount);

            }
        } else {
            // Also reached for a successful status with a null body, not only for error codes.
            Log.e("e.a.m.r", "error parsing request " + call.request().url());
        }

        response.close();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        pendingUrls.remove(getUrl());

        Log.e("e.a.m.r", "error calling the server: " +
                call.request().url());

        // In the background only a warning is logged and no connectivity notice is shown.
        if ( !KurogoApplication.isInForeground() ) {
            Log.w( "e.a.m.r",  "user left app, no way to return" );
        } else {
            if (null != contextRef) {
                KurogoError.notifyConnectivity(contextRef.get());
            }
        }
    }

    /**
     * Parse query params and add to the url.
     * @param queryParams A String->List of values map to append to the url's query.
     */
    public void addQueryParams(Map<String, List<String>> queryParams)
    {

        // The cast requires url to be a MutableKgoUrl; any other KgoUrl throws ClassCastException
        // here.
        MutableKgoUrl urlImpl = (MutableKgoUrl) url;
        MutableKgoUrl newUrl = null;

        // MutableKgoUrl hands on its parsed URL's members; getUri() is null when parsing failed.
        KgoUrl parsed = urlImpl;
        if (null != parsed ) {
            Uri uri = parsed.getUri();
            if (uri != null) {
                // buildUpon keeps the existing query, so new values come after it: ?a=1 plus
                // {platform:[android]} gives ?a=1&platform=android, and repeated keys are kept.
                Uri.Builder builder = uri.buildUpon();
                if (null != builder) {
                    if (queryParams != null) {
                        for ( Map.Entry<String, List<String>> entry : queryParams.entrySet() ) {
                            String key = entry.getKey();
                            for ( String value : entry.getValue() ) {
                                builder.appendQueryParameter(key,value);
                            }
                        }
                    }
                    String validatedUrlString = builder.build().toString();
                    // The rebuilt URL keeps the app and base URL providers of the old one.
                    newUrl = new MutableKgoUrl( validatedUrlString, urlImpl.getAppUrlProvider(), urlImpl.getBaseUrlProvider() );

                    // If the rebuilt string does not parse, the old URL is kept without the new
                    // params.
                    if (newUrl.getUri() == null) {
                        UrlErrorLogKt.logUrlError(
                                "KgoUrl was not in a valid state before attempting to set params",
                                null);
                        newUrl = urlImpl;
                    }
                } else {
                    UrlErrorLogKt.logUrlError(
                            "KgoUrl was not in a valid state before attempting to set params",
                            null);
                    newUrl = urlImpl;
                }
            }
            else {
                UrlErrorLogKt.logUrlError(
                        "KgoUrl was not in a valid state before attempting to set params",
                        null);
                newUrl = urlImpl;
            }
        } else {
            UrlErrorLogKt.logUrlError(
                    "KgoUrl was not in a valid state before attempting to set params",
                    null);
            newUrl = urlImpl;
        }

        // on failure the url falls back to itself
        url = newUrl;
    }


}
