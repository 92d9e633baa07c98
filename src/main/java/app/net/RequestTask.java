/*
 * Runs a LocateSiteRequest on an AsyncTask worker thread and passes its response to
 * LocateSiteRequest.handleResponse. BaseRequest.pendingUrls holds the URL during the synchronous
 * call, so a task for a URL already listed skips the network call.
 */
package app.net;

import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import app.util.LogUtils;

public class RequestTask extends AsyncTask<Void, Void, Void> {

    /**
     * Static like pendingParams, so each new task replaces the activity for every task, and params
     * given once persist for later tasks built without them.
     */
    public static volatile WeakReference<AppCompatActivity> activityRef;
    public static volatile Map<String, List<String>> pendingParams;
    public static final String TAG = RequestTask.class.getSimpleName();

    public RequestTask(AppCompatActivity activity) {
        super();
        activityRef = new WeakReference<>(activity);
    }

    public RequestTask(AppCompatActivity activity, Map<String, List<String>> params) {
        super();
        pendingParams = params;
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public Void doInBackground(Void... params) {
        AppCompatActivity activity = activityRef.get();
        LocateSiteRequest request = new LocateSiteRequest();
        if (pendingParams != null) {
            request.addQueryParams(pendingParams);
        }
        Response response = null;
        // The URL is listed before the synchronous call and removed after it, so a concurrent task
        // for the same URL skips the call.
        if (!BaseRequest.pendingUrls.contains(request.getUrl())) {
            BaseRequest.pendingUrls.add(request.getUrl());
            response = NetworkClient.execute(activity, request.getUrl());
            BaseRequest.pendingUrls.remove(request.getUrl());
        } else {
            LogUtils.builder("Skipping request to: ").append(request.getUrl())
                    .append(" because request is already in progress").toString();
        }
        try {
            // When the call was skipped, handleResponse still runs and receives null.
            request.handleResponse(response);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

}
