/*
 * Checks that a file or calendar link on a site page becomes a DownloadManager request carrying
 * the login's session cookie or the kept Basic credentials, and that a finished download opens a
 * viewer while a failed one opens nothing. Each test starts the app, clicks a link and takes the
 * new id that FileDownloadTask appends to pendingDownloadIds. download then does the device's
 * side: it fetches the request's URI with the recorded headers, sets the request's status,
 * broadcasts the completion and idles the main looper so the app's receiver runs before the
 * assertions. DeviceDownloadManager reshapes query results into the column layout the receiver
 * expects.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import app.dialogs.FileDownloadTask;
import app.login.ui.BrowserFragment;
import app.login.ui.KgoWebFragment;
import app.net.CredentialAuthenticator;
import app.url.KgoUrlCreator;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * Downloads: a file or calendar link goes to DownloadManager, whose part the test plays as
 * the device does: it fetches the request's URI with the request's headers and broadcasts the
 * completion with the download's id.
 */
@Config(shadows = DownloadTest.DeviceDownloadManager.class)
public class DownloadTest extends SiteTest {

    /** The device numbers its downloads from 1, as rows of its database; Robolectric from 0. */
    @Before
    public void numberDownloadsFromOne() {
        // queueCounter is a static field, so without this reset the ids would carry on from
        // downloads made by earlier tests in the same JVM.
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
    }

    /**
     * The credential maps are static and outlive a test, so Basic credentials entered in one test
     * would otherwise answer the staff challenge in the next.
     */
    @After
    public void forgetCredentials() {
        CredentialAuthenticator.credentialsByHost.clear();
        CredentialAuthenticator.credentialsByChallenge.clear();
    }

    /**
     * Logs in first so the downloads page is fetched with a session; the assertions then show that
     * same session cookie travels with each download request.
     */
    @Test
    public void fileAndCalendarDownloadWithTheSessionAndOpen() throws IOException {
        ModuleActivity activity = startApp();
        LoginTest.openLoginPage(activity, "My account");
        LoginTest.click(activity, LoginTest.submit(pageHtml(activity), "alice", "wonderland")[1]);
        waitFor("the account page", () -> pageHtml(activity).contains("Alice Liddell"));
        openPage(activity, "/downloads");

        // A 200 with a PDF type means the fetch made with exactly the request's recorded headers
        // succeeded.
        long guide = clickDownload(activity, "Visitor guide");
        assertTrue(header(guide, "Cookie").contains("KGOSESSID="));
        assertEquals("200 application/pdf", download(guide));
        // After a successful completion the app starts an ACTION_VIEW activity on the content URI
        // DownloadManager gives for that id, granting read access so the receiving app can open
        // it.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(manager().getUriForDownloadedFile(guide), view.getData());
        // Masking keeps only the read-grant bit, so other flags the app may set on the intent do
        // not affect the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Each getNextStartedActivity call consumes one started intent, so the check below sees
        // the calendar's viewer and not the guide's.
        long events = clickDownload(activity, "Main Campus events");
        assertTrue(header(events, "Cookie").contains("KGOSESSID="));
        assertEquals("200 text/calendar; charset=utf-8", download(events));
        assertEquals(manager().getUriForDownloadedFile(events),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    /**
     * The staff page is reached through the credentials dialog; the roster link on it must then
     * carry an Authorization header built from what was typed there.
     */
    @Test
    public void fileBehindBasicAuthDownloadsWithTheCredentials() throws IOException {
        ModuleActivity activity = startApp();
        activity.openMenuUrl(KgoUrlCreator.INSTANCE.create(server.baseUrl("main") + "/staff"));
        HttpAuthTest.answer(HttpAuthTest.waitForDialog(activity, null), "staff", "s3cret");
        waitFor("the staff page", () -> activity.getCurrentPageFragment() instanceof BrowserFragment
                && pageHtml(activity).contains("Only staff"));

        long roster = clickDownload(activity, "Staff roster (.pdf)");
        assertTrue(header(roster, "Authorization").startsWith("Basic "));
        assertEquals("200 application/pdf", download(roster));
        assertEquals(manager().getUriForDownloadedFile(roster),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void failedDownloadOpensNothing() throws IOException {
        ModuleActivity activity = startApp();
        // A title that starts with "http" is clicked as a URL directly, without looking up a link
        // in the page.
        long lost = clickDownload(activity, server.baseUrl("main") + "/downloads/lost.pdf");
        // The 404 makes download report STATUS_FAILED; after that broadcast no viewer is started
        // and the id is no longer pending.
        assertEquals("404 text/html; charset=utf-8", download(lost));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(FileDownloadTask.pendingDownloadIds.isEmpty());
    }

    @Test
    public void aFileWhoseAnswerNamesNoFileTakesTheNameInItsAddress() {
        ModuleActivity activity = startApp();
        openPage(activity, "/downloads");
        long map = clickDownload(activity, "Campus map");
        // The request's title comes out as the last path segment of the link's address.
        assertEquals("map.pdf", shadowOf(shadowOf(manager()).getRequest(map)).getTitle());
    }

    /**
     * openExternalUrl on the .ics address starts a download; the second wait requires the loading
     * state to end once the download is queued.
     */
    @Test
    public void calendarFileDownloadHidesTheLoader() {
        ModuleActivity activity = startApp();
        ((KgoWebFragment) activity.getCurrentPageFragment()).openExternalUrl(server.baseUrl("main") + "/calendar/events.ics", activity);
        waitFor("the calendar download", () -> !FileDownloadTask.pendingDownloadIds.isEmpty());
        waitFor("the loader hidden", () -> !activity.isLoadingNow());
    }

    /**
     * Waits for both the address and the web view's loaded HTML, so pageHtml reads the new page
     * and not the one before it; for "/downloads" the URL must contain "/main/downloads?".
     */
    void openPage(ModuleActivity activity, String path) {
        activity.openMenuUrl(KgoUrlCreator.INSTANCE.create(server.baseUrl("main") + path));
        waitFor(path, () -> pageUrl(activity).contains("/main" + path + "?")
                && shadowOf(activity.getCurrentPageFragment().webView).getLastLoadDataWithBaseURL() != null);
    }

    /** Clicks the link of that title (or that URL) and gives the id of the download it makes. */
    static long clickDownload(ModuleActivity activity, String title) {
        // The count before the click lets the wait notice a new entry even when ids from earlier
        // clicks are still pending; the last element is the one just added.
        List<Long> ids = FileDownloadTask.pendingDownloadIds;
        int before = ids.size();
        LoginTest.click(activity, title.startsWith("http") ? title : LoginTest.link(pageHtml(activity), title));
        waitFor("the download of " + title, () -> ids.size() > before);
        return ids.get(ids.size() - 1);
    }

    /**
     * Header names are matched without regard to case, as HTTP does; the first match wins and null
     * means the request has no such header.
     */
    static String header(long id, String name) {
        for (Pair<String, String> header : shadowOf(shadowOf(manager()).getRequest(id)).getRequestHeaders()) {
            if (header.first.equalsIgnoreCase(name)) {
                return header.second;
            }
        }
        return null;
    }

    /**
     * DownloadManager's part: fetches the request's URI with its headers (following redirects),
     * then broadcasts the completion. Gives the server's status and content type.
     */
    static String download(long id) throws IOException {
        DownloadManager.Request request = shadowOf(manager()).getRequest(id);
        // HttpURLConnection follows same-protocol redirects by default, so a redirected link gives
        // the final answer's status and type.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
            c.addRequestProperty(header.first, header.second);
        }
        // getResponseCode sends the request and reads the status line.
        int status = c.getResponseCode();
        // Only 200 counts as success; any other code, other 2xx codes included, is reported to the
        // app as failed.
        shadowOf(request).setStatus(status == 200 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        // The broadcast carries the id in the same extra a device uses, so the app's receiver
        // matches it against its pending ids.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the receiver and whatever it posts to the main thread before returning, so callers
        // can assert on started activities right away.
        shadowOf(Looper.getMainLooper()).idle();
        // For example "404 text/html; charset=utf-8" for a missing file.
        return status + " " + c.getContentType();
    }

    static DownloadManager manager() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * DownloadManager's cursor as on a device, where the id is column 0 (the receiver reads it
     * there); Robolectric's own cursor keeps it in column 9.
     */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        /**
         * Copies each row of Robolectric's cursor into a two-column cursor with the id at index 0
         * and the status at index 1; source columns are found by name, so their position there
         * does not matter, and no matching downloads give an empty cursor. The status is the one
         * download set.
         */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            Cursor shadowCursor = super.query(query);
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS});
            while (shadowCursor.moveToNext()) {
                cursor.addRow(new Object[] {shadowCursor.getLong(shadowCursor.getColumnIndex(DownloadManager.COLUMN_ID)),
                        shadowCursor.getInt(shadowCursor.getColumnIndex(DownloadManager.COLUMN_STATUS))});
            }
            return cursor;
        }
    }
}
