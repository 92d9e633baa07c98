/*
 * Checks the page fragment's interception layer and its Chrome client by calling them directly, as
 * the page's scripts and the WebView would. The first test opens the form page and calls the
 * JsBridge registered under "interception" for a form submit, an ajax call and a link click. After
 * each call it checks what FormPostWebClient recorded (formAction, formData, lastMethod,
 * clickedLink) and how it answers the WebView's following request. Each bridge call comes before
 * the matching WebView request because the client reads the state the bridge left. The second test
 * drives the file chooser, the geolocation prompt and fullscreen video through chromeClient, with
 * Robolectric supplying the picker result, the dialog click and the permission grant.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.login.ui.KgoWebFragment;
import app.resources.ids.ViewIds;
import app.webclient.FormPostWebClient;
import app.webclient.JsBridge;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class ScriptsTest extends SiteTest {

    /** A request the WebView makes for a page, a form post or a script. */
    static WebResourceRequest request(String method, String url, boolean mainFrame, Map<String, String> headers) {
        // A minimal request with no redirect. hasGesture mirrors mainFrame, so a main-frame
        // request looks user-initiated, and the header map is passed through as given.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return mainFrame; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    KgoWebFragment openForm(ModuleActivity activity) {
        // Opens the form page by clicking its URL, waits until it shows, and returns the loaded
        // fragment.
        PageTest.click(activity, server.baseUrl("main") + "/form");
        waitFor("the form", () -> PageTest.showing(activity, server.baseUrl("main") + "/form"));
        return PageTest.loaded(activity);
    }

    @Test
    public void formPostAjaxCallAndLinkClickGoThroughTheBridge() throws IOException {
        ModuleActivity activity = startApp();
        KgoWebFragment page = openForm(activity);
        // The object the fragment registered with the WebView under the name "interception", which
        // is what the page's scripts call.
        JsBridge bridge = (JsBridge) shadowOf(page.webView).getJavascriptInterface("interception");
        FormPostWebClient client = page.interceptionClient;
        // Takes the form's action from the served HTML. find() must succeed first, or group(1)
        // throws.
        Matcher form = Pattern.compile("<form id=\"form\" method=\"post\" action=\"([^\"]*)\"").matcher(pageHtml(activity));
        assertTrue(form.find());
        String action = form.group(1);

        // the form is submitted: the script tells the bridge, then the WebView posts it
        bridge.customSubmit(action, "POST", "{\"name\":\"Ada\",\"topic\":\"Praise\"}", "application/x-www-form-urlencoded");
        assertEquals(action, client.formAction);
        // Null means the client lets the WebView post the form itself.
        assertNull(client.shouldInterceptRequest(page.webView, request("POST", action, true, Map.of())));
        // formData must be empty after the post is let through, so it cannot leak into a later
        // request.
        assertNull(client.formData);
        // The bottom-bar loader stays visible while the post is in flight and is hidden once the
        // page finishes.
        assertEquals(View.VISIBLE, KurogoApplication.instance.getBottomBarLoader().getVisibility());
        client.onPageFinished(page.webView, action);
        assertEquals(View.GONE, KurogoApplication.instance.getBottomBarLoader().getVisibility());
        // Finishing the page resets lastMethod to GET and records the page as an ajax URL tagged
        // with the web type.
        assertEquals("GET", client.lastMethod);
        assertEquals(action + "?_kgourl_type=web", page.lastAjaxUrl);
        // a form that posts to another host: the WebView posts it itself, with its data
        assertNull(client.shouldInterceptRequest(page.webView, request("POST", answering(200, null, "<p>Signed in</p>") + "/signin", true, Map.of())));

        // an ajax call: the script reports its method; a request marked external goes through the app
        bridge.customAjax("POST");
        assertEquals("POST", client.lastMethod);
        String echo = server.baseUrl("main") + "/form/echo";
        // A POST without the external marker is left to the WebView.
        assertNull(client.shouldInterceptRequest(page.webView, request("POST", echo, false, Map.of())));
        // A GET tagged external and sent as XMLHttpRequest is fetched by the app, and the echo
        // server's JSON comes back as the response.
        WebResourceResponse proxied = client.shouldInterceptRequest(page.webView,
                request("GET", echo + "?_kgourl_type=external&topic=Praise", false, Map.of("X-Requested-With", "XMLHttpRequest")));
        assertEquals(200, proxied.getStatusCode());
        String answer = new String(proxied.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("\"topic\":\"Praise\""));
        // The proxied request must carry the page's X-Requested-With header to the server.
        assertEquals("XMLHttpRequest", server.lastRequest("/main/form/echo").header("X-Requested-With"));

        // a link click: the script names the link, then the WebView asks to load it
        String news = server.baseUrl("main") + "/news";
        bridge.customLinkClick(news);
        // The clicked link is stored with the web type appended.
        assertEquals(news + "?_kgourl_type=web", client.clickedLink);
        // true means the client takes over this load, and the news page then opens through the
        // app.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, news));
        waitFor("the news page", () -> PageTest.showing(activity, news));
    }

    @Test
    public void fileChooserGeolocationAndFullscreenReachTheirHandlers() {
        ModuleActivity activity = startApp();
        KgoWebFragment page = PageTest.loaded(activity);

        // One-element arrays give the lambdas a place to write results the test can read
        // afterwards.
        Uri[][] chosen = new Uri[1][];
        // Returning true claims the chooser, so the app, not the WebView, must call back with the
        // chosen URIs.
        assertTrue(page.chromeClient.onShowFileChooser(page.webView, uris -> chosen[0] = uris, null));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The fragment starts its picker with request code 512 and the GET_CONTENT action.
        assertEquals(512, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, chosen[0]);

        // the page asks for the position: the app's prompt, then the system's permission dialog
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        boolean[] allowed = new boolean[1];
        // The callback records whether the app finally allowed the origin.
        page.chromeClient.onGeolocationPermissionsShowPrompt(server.rootUrl(), (origin, allow, retain) -> allowed[0] = allow);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, which includes the system permission request.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by hand, using the request code and permissions the app asked
        // with.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);

        // a video goes fullscreen and back
        FrameLayout video = new FrameLayout(activity);
        video.addView(new View(activity));
        boolean[] hidden = new boolean[1];
        page.chromeClient.onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout holder = activity.findViewById(ViewIds.customViewContainer);
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertSame(video, holder.getChildAt(0));
        // Fullscreen hides the action bar, and hiding the custom view shows the action bar again
        // and fires the WebView's callback.
        assertFalse(activity.getSupportActionBar().isShowing());
        page.chromeClient.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, holder.getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
