/*
 * Builds and shows the app's alert dialogs, toasts and Play Services error dialogs, mostly for the
 * activity that the application object reports as current. Three shared click listeners cover
 * plain dismissal and jumps to the app-details or location-source settings screens. The
 * permission, location-services and camera dialogs pair those listeners with ones the caller
 * supplies. Dialogs made through createAlert or showAlert are registered with the activity through
 * addDialog when it is a ModuleActivity. showAlertFromParams turns a string map into a dialog
 * whose buttons can start a hello request, a locate-site request or a site switch. Several methods
 * post their show step through runOnUiThread so the dialog or toast appears on the UI thread.
 */
package app.dialogs;

import app.util.LogUtils;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.GoogleApiAvailability;

import app.core.AppPrefs;
import app.net.HelloRequest;
import app.net.HelloTask;
import app.net.RequestTask;
import app.site.LocationProvider;
import app.navigation.UrlRouter;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import static app.resources.ids.StringIds.*;

public class AlertDialogs {
    /**
     * Dismisses, opens the system details screen for this app, then finishes the current activity,
     * so the screen that showed the dialog does not stay on the back stack behind the settings
     * screen.
     */
    public static final OnClickListener openAppSettingsListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent openSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a "package:" URI from the application's own package name with no fragment,
            // which is the data this settings action reads to pick the app.
            openSettings.setData(Uri.fromParts("package", KurogoApplication.instance.getPackageName(), null));
            KurogoApplication.instance.getCurrentActivity().startActivity(openSettings);
            KurogoApplication.instance.getCurrentActivity().finish();
        }
    };

    /**
     * Works like openAppSettingsListener, but the location-source settings action needs no data
     * URI.
     */
    public static final OnClickListener openLocationSettingsListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent openSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            KurogoApplication.instance.getCurrentActivity().startActivity(openSettings);
            KurogoApplication.instance.getCurrentActivity().finish();
        }
    };

    /**
     * Used where a button should only close the dialog, such as Continue in the camera dialog.
     */
    public static final OnClickListener dismissDialogListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * The Play Services error dialog is built only for a current activity, and shown only when
     * Play Services has one for the error. The 99 is the request code passed to the resolution
     * activity.
     */
    public static void showErrorDialog(final int error, OnDismissListener dismissListener, OnCancelListener cancelListener) {
        // Returns without showing anything when no activity is current.
        if (KurogoApplication.instance.getCurrentActivity() == null) {
            return;
        }
        final Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(KurogoApplication.instance.getCurrentActivity(), error, 99, null);
        if (dialog == null) {
            return;
        }
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);
        // The current activity is read again here because it may have changed since the dialog was
        // built. The show call is posted to the UI thread of whichever activity is current at this
        // point.
        if (KurogoApplication.instance.getCurrentActivity() != null) {
            KurogoApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    /**
     * Passes icon -1 and a null listener. showAlert sets an icon only when it is above zero, so no
     * icon is set, and its OK button falls back to dismissing and starting a HelloTask.
     */
    public static void showSimpleAlert(AppCompatActivity activity, String title, String message) {
        showAlert(activity, title, message, -1, null);
    }

    /**
     * Builds the dialog but does not show it, so callers can add buttons first. Registering it
     * through addDialog lets a ModuleActivity keep track of its dialogs.
     */
    public static AlertDialog createAlert(AppCompatActivity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title).setMessage(message);
        AlertDialog dialog = builder.create();
        if(activity instanceof ModuleActivity) {
            ((ModuleActivity)activity).addDialog(dialog);
        }
        return dialog;
    }

    /**
     * Reads the keys title, message, cancelButtonTitle, cancelButtonURL, confirmButtonTitle and
     * confirmButtonWebURL. A missing key gives null, and the code treats null the same as an empty
     * value.
     */
    public static void showAlertFromParams(final HashMap<String, String> params) {

        // The activity is captured once for building the dialog. The final visibility check
        // re-reads the current activity instead.
        final AppCompatActivity activity = KurogoApplication.instance.getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alert = createAlert(activity, params.get("title"), params.get("message"));

                // One listener serves both a cancel by back or outside touch and the negative
                // button, which calls it directly, so both routes behave the same.
                final OnCancelListener cancelListener = new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        String urlStr;
                        KgoUrl url;
                        String path = null;
                        dialog.dismiss();
                        // With no cancelButtonURL, cancelling only dismisses the dialog.
                        boolean hasURLStr = !TextUtils.isEmpty(params.get("cancelButtonURL"));
                        if (hasURLStr) {
                            urlStr = params.get("cancelButtonURL");
                            url = KgoUrlCreator.INSTANCE.create(urlStr);
                            if (url != null) {
                                path = url.getPath();
                            }

                            if (path != null) {
                                // Starts from the location parameters, then each query parameter
                                // of the URL overwrites the entry with the same key as a
                                // one-element list. For example, "…/kurogo/hello.json?lang=en"
                                // yields lang -> [en] on top of the location entries.
                                Map<String, List<String>> parameters = LocationProvider.getInstance().getLocationParams();
                                try {

                                    for (String key : url.getAllParams().keySet()) {
                                        String value = url.getQueryParam(key);
                                        if (value != null) {
                                            parameters.put(key, Collections.singletonList(value));
                                        }
                                    }
                                } catch (Exception e) {
                                    // If copying the query values fails, the error is only logged
                                    // and the request below still runs with whatever was merged so
                                    // far.
                                    LogUtils.logException(e, LogUtils.builder("Exception in parseAlertDialog: "));
                                }
                                // The path is matched by substring, and only these two endpoints
                                // trigger work. A hello task starts only while
                                // HelloRequest.inProgress is false, so a second one is not
                                // launched during a running request.
                                if (path.contains("/kurogo/hello.json")) {
                                    if (HelloRequest.inProgress == false) {
                                        new HelloTask(KurogoApplication.instance.getCurrentActivity(), parameters).execute();
                                    }
                                } else if (path.contains("/kurogo/locatesite.json")) {
                                    new RequestTask(KurogoApplication.instance.getCurrentActivity(), parameters).execute();
                                }
                            }
                        }
                    }

                };
                alert.setOnCancelListener(cancelListener);
                alert.setCancelable(true);

                // The negative button exists only when cancelButtonTitle is non-empty.
                if (!TextUtils.isEmpty(params.get("cancelButtonTitle"))) {
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, params.get("cancelButtonTitle"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelListener.onCancel(dialog);
                        }
                    });
                }

                // The positive button is added only when confirmButtonWebURL is non-empty. Its
                // label comes from confirmButtonTitle, which may itself be null.
                if (!TextUtils.isEmpty(params.get("confirmButtonWebURL"))) {
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, params.get("confirmButtonTitle"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            String path = null;
                            String urlStr = params.get("confirmButtonWebURL");
                            KgoUrlRef url = KgoUrlCreator.INSTANCE.create(urlStr);
                            if (url != null) {
                                // For a site-switch URL, UrlRouter handles it and neither request
                                // below is started.
                                if (url.isSiteSwitch()) {
                                    UrlRouter.switchSite(KurogoApplication.instance.getCurrentActivity(), url);
                                    Log.w("a", "site switch time");
                                    return;
                                }
                                path = url.getPath();
                            }
                            if (path != null) {
                                // Unlike the cancel path, these tasks get no location or query
                                // parameters.
                                if (path.contains("/kurogo/hello.json")) {
                                    if (HelloRequest.inProgress == false) {
                                        new HelloTask(KurogoApplication.instance.getCurrentActivity()).execute();
                                    }
                                } else if (path.contains("/kurogo/locatesite.json")) {
                                    new RequestTask(KurogoApplication.instance.getCurrentActivity()).execute();
                                }
                            }

                        }
                    });
                }
                // getCurrentActivity() may be null if all the activity has died
                if (KurogoApplication.instance.getCurrentActivity() != null &&
                        !KurogoApplication.instance.getCurrentActivity().isFinishing()) {
                    alert.show();
                }
            }
        });
    }

    /**
     * Shows nothing while the app is in the background. The toast uses the application context,
     * and only the posting to the UI thread goes through the current activity.
     */
    public static void showToast(final String text, final int duration) {
        if (KurogoApplication.isInForeground()) {
            KurogoApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Toast.makeText(KurogoApplication.instance, text, duration).show();
                }
            });
        }
    }

    /**
     * Not cancelable, so the user must choose a button. Settings opens wireless settings and
     * leaves the activity open. Cancel finishes the activity if the network is still down, and
     * otherwise returns to the splash screen.
     */
    public static AlertDialog createNotConnectedDialog(final ModuleActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(error_not_connected)
                .setCancelable(false)
                .setMessage(error_not_connected_detail)
                .setPositiveButton(common_settings, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        if (!KurogoApplication.isNetworkAvailable(activity)) {
                            activity.finish();

                        } else {
                            UrlRouter.showSplash(activity);
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Picks fields as follows. An empty message puts the title in the message slot with no title,
     * so ("Error", "") shows "Error" as the body. With both set, both are used. With only a
     * message, just the message is shown.
     */
    public static AlertDialog.Builder createAlertBuilder(final Context context, String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (TextUtils.isEmpty(message)) {
            builder.setMessage(title);
        } else if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title).setMessage(message);
        } else {
            builder.setMessage(message);
        }
        return builder;
    }

    /**
     * Returns silently for a null title, a null activity or a finishing activity. An empty title
     * with a message still shows.
     */
    public static void showAlert(final AppCompatActivity activity, String title, String message, final int icon, OnClickListener listener) {

        if (title == null || activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = createAlertBuilder(activity, title, message);
        // Resource ids are positive, so -1 or 0 means no icon.
        if (icon > 0) {
            builder.setIcon(icon);
        }

        String ok = activity.getString(android.R.string.ok);
        OnClickListener positiveListener;
        // When no listener is given, OK dismisses the dialog and starts a new HelloTask for the
        // activity.
        if (listener == null) {
            positiveListener = new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new HelloTask(activity).execute();
                }
            };
        } else {
            positiveListener = listener;
        }
        builder.setPositiveButton(ok, positiveListener);
        AlertDialog dialog = builder.create();
        if(activity instanceof ModuleActivity) {
            ((ModuleActivity)activity).addDialog(dialog);
        }
        dialog.show();
    }

    /**
     * Continue is always the negative button. The body text depends on the AppRequiresGeolocation
     * preference and on whether a rationale should be shown.
     */
    public static void showLocationPermissionDialog(
            final AppCompatActivity activity,
            OnClickListener retryListener,
            OnClickListener continueListener) {

        AlertDialog dialog;
        // A null AppPrefs is handled like the preference being false, which gives the plain
        // location_perm_body text.
        if (AppPrefs.getAppPrefs() != null && AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation", false)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                dialog = AlertDialogs.createAlert(
                        activity,
                        activity.getString(location_title),
                        activity.getString(location_perm_rqrd_body));
            } else {
                // don't give retry option if the check failed because the user checked never ask again
                dialog = AlertDialogs.createAlert(
                        activity,
                        activity.getString(location_title),
                        activity.getString(location_perm_rqrd_body_no_retry));
            }
        } else {
            dialog = AlertDialogs.createAlert(
                    activity,
                    activity.getString(location_title),
                    activity.getString(location_perm_body));
        }

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(btn_continue), continueListener);

        // The rationale check is repeated to choose the positive button. When it is true, Retry
        // calls the caller's listener; otherwise Settings opens the app details screen and
        // finishes the activity.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(common_retry), retryListener);
        } else {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(common_settings), openAppSettingsListener);
        }

        // Touches outside the dialog no longer cancel it, so the user has to pick a button or use
        // back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showLocationServicesDialog(final AppCompatActivity activity, OnClickListener continueListener) {
        // Continue goes to the caller's listener. Settings opens location-source settings and
        // finishes the current activity.
        AlertDialog dialog = AlertDialogs.createAlert(activity, activity.getString(location_services_title), activity.getString(location_services_rqrd_body));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(btn_continue), continueListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(common_settings), openLocationSettingsListener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showCameraDisabledDialog(final AppCompatActivity activity) {
        // Both choices dismiss the dialog. Settings also opens the app details screen and finishes
        // the current activity.
        AlertDialog dialog = AlertDialogs.createAlert(activity, activity.getString(camera_title), activity.getString(camera_disabled_body));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(btn_continue), dismissDialogListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(common_settings), openAppSettingsListener);
        dialog.show();
    }
}
