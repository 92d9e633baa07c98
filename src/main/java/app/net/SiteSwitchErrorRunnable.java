/*
 * Shows the site-switch failure alert on the given activity. Its button resets the root server and
 * runs a new HelloTask for the same activity.
 */
package app.net;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.AlertDialogs;
import app.resources.ids.StringIds;
import app.site.SiteManager;

/**
 * Runnable that should be executed if the site switch failed
 **/
public class SiteSwitchErrorRunnable implements Runnable {
    public final AppCompatActivity activity;


    public SiteSwitchErrorRunnable(HelloRequest helloRequest, AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AlertDialogs.showAlert(activity, activity.getString(StringIds.error_site_switch_failed),
                activity.getString(StringIds.error_site_switch_failed_description), -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The root server is reset before HelloTask runs, so the retry sees the
                        // reset setting.
                        SiteManager.resetRootServer();
                        new HelloTask(activity).execute();
                    }
                });


    }
}
