/*
 * Robolectric tests of app start-up against the test server that SiteTest provides. They check
 * what a successful hello fills into SiteManager and AppPrefs, and that an unreachable server or a
 * 504 answer brings up the generic connection alert. Returning to the app, or pressing retry on
 * that alert, is expected to send the hello again and reach the home page. Two further checks: a
 * HelloTask started while HelloRequest.inProgress is set sends nothing, and the messaging module
 * is picked from the module list of a hello answer. Every wait goes through waitFor, because the
 * hello finishes after the activity's setup has returned.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import app.core.AppPrefs;
import app.error.ServerError;
import app.login.ui.KgoWebFragment;
import app.login.ui.SplashFragment;
import app.net.HelloRequest;
import app.net.HelloTask;
import app.resources.ids.StringIds;
import app.site.SiteManager;
import app.url.KgoUrlCreator;
import welbemex.kurogo.activity.ModuleActivity;

public class StartTest extends SiteTest {

    @Test
    public void saysHelloAndShowsTheHomePage() {
        ModuleActivity activity = startApp();

        // The first hello is looked up under the server root. The in-progress test later looks
        // under /main, which is the base url this hello's answer is expected to set.
        assertNotNull(server.lastRequest("/kurogo/hello.json"));
        assertEquals(server.baseUrl("main"), SiteManager.baseUrl);
        assertEquals("2.14.0", AppPrefs.lastAppVersion);
        assertEquals(server.rootUrl(), AppPrefs.getAppUrl());
        // Only the prefixes are compared because a query string follows the "?".
        assertTrue(SiteManager.homeUrl.startsWith(server.baseUrl("main") + "/home?"));
        assertEquals("main_login", SiteManager.authority);
        assertTrue(SiteManager.authFailedUrl.startsWith(server.baseUrl("main") + "/login?"));
        assertEquals("notifications", SiteManager.getMessagingModuleId());
        assertTrue(activity.getCurrentPageFragment() instanceof KgoWebFragment);
        assertEquals("Main Campus", activity.getSupportActionBar().getTitle());
        assertTrue(pageHtml(activity).contains("Welcome"));
    }

    @Test
    public void unreachableServerGivesTheErrorAlertAndTheHelloIsSentAgainOnReturn() throws IOException {
        // Stopping the server before the activity is built means the first hello gets no answer at
        // all.
        server.stop();
        ActivityController<ModuleActivity> app = Robolectric.buildActivity(ModuleActivity.class).setup();
        ModuleActivity activity = app.get();
        waitFor("the connection alert", () -> ShadowDialog.getLatestDialog() != null);

        // The splash fragment still being present shows that start-up did not go past the failed
        // hello.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(SplashFragment.TAG) != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // KurogoError.showError's alert: the hello got no answer while the network is up
        assertEquals(activity.getString(StringIds.generic_error_description),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        // the user leaves the app and comes back once the server answers again
        startServer();
        // Walking the activity through pause, stop, start and resume stands for leaving and
        // returning. The home page then loading shows the return alone sent a new hello.
        app.pause().stop().start().resume();
        waitFor("the home page", () -> pageUrl(activity) != null && pageUrl(activity).contains("/main/home"));
    }

    @Test
    public void aGatewayTimeoutOfTheHelloIsNoHelloAnswer() throws IOException {
        ModuleActivity activity = startApp();
        // Points the site at a url whose server answers 504 with an empty body, so the fresh
        // HelloTask below runs against that answer.
        SiteManager.switchApp(KgoUrlCreator.INSTANCE.create(answering(504, null, "")));
        HelloTask task = new HelloTask(activity);
        task.execute();
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // the connection error of a hello without answer, not the failed site switch
        assertEquals(activity.getString(StringIds.generic_error_description),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The 504 path is also expected to leave HelloRequest.droppedInBackground set.
        assertTrue(HelloRequest.droppedInBackground);
    }

    @Test
    public void retryOnTheConnectionErrorSaysHelloAgain() throws IOException {
        server.stop();
        ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        waitFor("the connection alert", () -> ShadowDialog.getLatestDialog() != null);
        // Dismissing the first alert means the isShowing check below can only pass once the error
        // raised by onSiteChangeError is showing.
        ShadowDialog.getLatestDialog().dismiss();

        // what HelloTask hands the splash for a hello answered with an error
        SplashFragment splash = (SplashFragment) activity.getSupportFragmentManager().findFragmentByTag(SplashFragment.TAG);
        // A 500 ServerError is passed in directly, so the retry path can be tested without a
        // server that answers with an error.
        splash.onSiteChangeError(new ServerError(500, "Site unavailable", "Try again later."));
        waitFor("the connection error", () -> ShadowDialog.getLatestDialog().isShowing());
        // The server is started before the click, so the repeated hello can succeed and the home
        // page can load.
        startServer();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the home page", () -> pageUrl(activity) != null && pageUrl(activity).contains("/main/home"));
    }

    @Test
    public void aHelloTaskLeavesTheHelloInProgressAlone() {
        ModuleActivity activity = startApp();
        Object lastHello = server.lastRequest("/main/kurogo/hello.json");
        // Setting the flag stands for a hello already under way. The task must neither clear the
        // flag nor send a request of its own.
        HelloRequest.inProgress = true; // another hello on its way
        HelloTask task = new HelloTask(activity);
        task.execute();
        waitFor("the task", () -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(HelloRequest.inProgress);
        // The last recorded request staying the same object shows that no new hello reached the
        // server.
        assertEquals(lastHello, server.lastRequest("/main/kurogo/hello.json"));
    }

    @Test
    public void aModuleWithoutAParentAfterTheMessagingModuleIsNotTheMessagingModule() throws IOException {
        ModuleActivity activity = startApp();
        // The answer lists alerts under kurogo_messaging, followed by about, which has no parent.
        // The expected result is that about does not replace alerts.
        SiteManager.switchApp(KgoUrlCreator.INSTANCE.create(answering(200, null, "{\"response\": {\"modules\": ["
                + "{\"id\": \"alerts\", \"parentId\": \"kurogo_messaging\"}, {\"id\": \"about\"}]}}")));
        HelloTask task = new HelloTask(activity);
        task.execute();
        waitFor("the hello", () -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertEquals("alerts", SiteManager.getMessagingModuleId());
    }
}
