/*
 * Base type for the app's errors: an int code plus a title and a detail, parceled through one
 * shared creator that writes a type tag for each subclass and rebuilds the matching subclass from
 * it. The static helpers react to a failure in the UI. With no network they send a local
 * connectivity-change broadcast; otherwise showError posts to the activity's UI thread and shows a
 * generic alert, a network banner or a toast, depending on connectivity and activity type.
 * refreshOnConnect also sends a ModuleActivity home.
 */
package app.error;

import app.util.LogUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import app.resources.ids.StringIds;
import app.connectivity.NetworkAwareActivity;
import app.dialogs.AlertDialogs;
import app.navigation.UrlRouter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public abstract class KurogoError implements Parcelable {
    public static final String TAG = KurogoError.class.getSimpleName();
    /**
     * Shared creator for the tagged subclasses: reads the tag, then code, title and detail in the
     * order writeToParcel writes them, and builds the subclass the tag names.
     */
    public static final Creator<KurogoError> CREATOR = new Creator<KurogoError>() {

        @Override
        public KurogoError createFromParcel(Parcel source) {
            String type = source.readString();
            int code = source.readInt();
            String title  = source.readString();
            String detail  = source.readString();
            // Tags are compared exactly and case-sensitively; any tag other than the four listed
            // falls through to a null result instead of an exception.
            if (type.equals("Server")) {
                return new ServerError(code, title, detail);
            } else  if (type.equals("Native")){
                return new NativeError(code, title, detail);
            } else if (type.equals("Location")) {
                return new LocationError(code, title, detail);
            } else if (type.equals("Basic")) {
                return new BasicError(code, title, detail);
            } else {
                return null;
            }
        }

        @Override
        public KurogoError[] newArray(int size) {
            return new KurogoError[size];
        }
    };
    /**
     * The code is fixed at construction, while title and detail stay public and mutable, and the
     * constructor may store null in them, which toString and getDetail allow for.
     */
    public final int code;
    public String title = "";
    public String detail = "";

    public KurogoError(int code, String title, String detail) {
        this.code = code;
        this.title = title;
        this.detail = detail;
    }


    /**
     * Acts only for a NetworkAwareActivity. With no network it announces the change through
     * LocalBroadcastManager, which reaches receivers in this process only; otherwise showError
     * runs and will take its generic-alert branch unless the network drops before its runnable
     * executes.
     */
    public static void notifyConnectivity(final Context context) {
        if (context != null && context instanceof NetworkAwareActivity) {
            if (!KurogoApplication.isNetworkAvailable(context)) {
                // no network: announce a connectivity change locally
                Intent i = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            } else {
                showError((NetworkAwareActivity)context);
            }
        }
    }

    /**
     * Same network branch as notifyConnectivity, but nothing happens while the app is not in the
     * foreground. A ModuleActivity is then routed home on its UI thread; when showError was
     * called, its work is run or queued before that navigation.
     */
    public static void refreshOnConnect(final Context context) {
        if (context == null || !KurogoApplication.isInForeground()) {
            return;
        }
        if (context instanceof NetworkAwareActivity) {
            if (!KurogoApplication.isNetworkAvailable(context)) {
                // no network: announce a connectivity change locally
                Intent i = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            } else {
                showError((NetworkAwareActivity)context);
            }

        }
        if (context instanceof ModuleActivity) {
            ((ModuleActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UrlRouter.goHome((ModuleActivity) context);
                }
            });
        }
    }

    /**
     * Appends the code in parentheses, then ": title" and " - detail", each only when non-null; an
     * empty title or detail is still appended with its separator.
     */
    @Override
    public String toString() {
        StringBuilder builder = LogUtils.builder("Error (");
        builder.append(code);
        builder.append(")");

        if (title != null) {
            builder.append(": ");
            builder.append(title);
        }

        if (detail != null) {
            builder.append(" - ");
            builder.append(detail);
        }

        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each subclass that parcels through the shared creator gets its type tag; SimpleError
        // writes its own format.
        if (this instanceof ServerError) {
            dest.writeString("Server");
        } else if (this instanceof NativeError) {
            dest.writeString("Native");
        } else if (this instanceof LocationError) {
            dest.writeString("Location");
        } else if (this instanceof BasicError) {
            dest.writeString("Basic");
        }
        // These three values must keep this order to match the reads that follow the tag in the
        // shared creator.
        dest.writeInt(this.code);
        dest.writeString(this.title);
        dest.writeString(this.detail);
    }

    /**
     * Returns at once for a null or finishing activity, so callers need not check. On the UI
     * thread it hides a ModuleActivity's loader, then chooses by current connectivity. Online, it
     * shows a generic alert. Offline, a ModuleActivity with a page fragment gets the network
     * banner, one without goes to the launch-time network handling, and any other activity gets a
     * long toast.
     */
    public static void showError(final AppCompatActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Checked again here because the activity can begin finishing between posting the
                // runnable and running it.
                if (activity.isFinishing()) {
                    return;
                }

                if (activity instanceof ModuleActivity) {
                    ((ModuleActivity)activity).setLoaderVisible(false);
                }
                if (KurogoApplication.isNetworkAvailable(activity)) {
                    AlertDialogs.showSimpleAlert(activity,
                            activity.getString(StringIds.generic_error_page_title),
                            activity.getString(StringIds.generic_error_description));
                } else { // no network, show network banner
                    if (activity instanceof ModuleActivity) {
                        if (((ModuleActivity)activity).getCurrentPageFragment() != null) {
                            NetworkAwareActivity.showNetworkAlert();
                            Log.e(TAG, "network error");
                        } else {
                            NetworkAwareActivity
                                    .networkErrorAtLaunch((ModuleActivity)activity);
                            Log.e(TAG, "network error, site start, show dialog");
                        }
                    } else {
                        Log.e(TAG, "generic error, activity is not main");
                        Toast.makeText(activity, StringIds.generic_error_description, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Never returns null: a null detail reads as the empty string.
     */
    public String getDetail() {
        return (detail == null? "" : detail);
    }
}
