/*
 * Downloads a page address through the system DownloadManager and opens the finished file. A
 * FileDownloadTask fetches the address in the background and parses the response. Calendar content
 * goes to downloadCalendar and anything else to downloadFile, and both end in enqueueDownload.
 * enqueueDownload records the download id in the shared pendingDownloadIds list and registers
 * downloadCompleteReceiver when that list was empty. When the system reports a finished download
 * with a pending id, the receiver removes the id, opens the file with a view intent and
 * unregisters itself once no ids remain. downloadFromUrl runs the same fetch on the caller's
 * thread, handling only PDF and calendar content.
 */
package app.dialogs;

import app.util.LogUtils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.burgstaller.okhttp.digest.Credentials;

import app.resources.ids.StringIds;
import app.core.AppPrefs;
import app.net.CredentialAuthenticator;
import app.net.NetworkClient;
import app.net.PageInterceptor;
import app.navigation.PageLoader;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class FileDownloadTask extends AsyncTask {

    public static final String logTag = FileDownloadTask.class.getSimpleName();
    /**
     * Synchronized because ids are added from whatever thread enqueues, while the broadcast
     * removes them on the main thread. The list being empty or not also marks whether the receiver
     * is currently registered.
     */
    public static final List<Long> pendingDownloadIds = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Static and shared by every task, so one registration covers all pending downloads at once.
     */
    public static final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing extra yields -1, which the id > 0 test below rejects.
                final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // A completion with a missing id, or an id not in the list, is logged and shown as
                // a generic error toast instead of being opened.
                if (pendingDownloadIds.contains(id) && id > 0) {
                    // The long is boxed to Long, so this calls remove(Object) and removes by
                    // value, not by index.
                    pendingDownloadIds.remove(id);
                    //	open the file
                    DownloadManager dm = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));

                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
                    Cursor cursor = dm.query(query);
                    if (cursor.moveToFirst() && id == cursor.getInt(0)) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);

                        // A download with any other status is skipped without a message. The
                        // cursor is still closed below.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            Context appContext = context.getApplicationContext();
                            DownloadManager dmm = ((DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE));
                            Uri uri = dmm.getUriForDownloadedFile(id);

                            String data = uri.getPath();

                            String mime = null;
                            // The MIME type comes from the file extension, so an unknown or
                            // missing extension leaves it null in the view intent.
                            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
                            if (ext != null) {
                                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                            }

                            String scheme = uri.getScheme();
                            // A file-scheme result is moved into files/shared and replaced by a
                            // content URI from the "<package>.FileAuthority" provider. The viewer
                            // can be granted read access to a content URI through
                            // FLAG_GRANT_READ_URI_PERMISSION.
                            if ("file".equals(scheme)) {
                                File sourceFile = new File(uri.getPath());
                                File shareFileFolder = new File(appContext.getFilesDir(), "shared");

                                if (!shareFileFolder.exists()) {
                                    shareFileFolder.mkdirs();
                                }
                                File newFile = new File(shareFileFolder, sourceFile.getName());
                                sourceFile.renameTo(newFile);

                                String authority = AppPrefs.getAppPackage() + ".FileAuthority";
                                uri = FileProvider.getUriForFile(appContext, authority, newFile);
                            }

                            Intent openIntent = new Intent(Intent.ACTION_VIEW);
                            openIntent.setDataAndType(uri, mime);

                            // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from
                            // the application context rather than from an activity.
                            openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                appContext.startActivity(openIntent);
                            } catch (ActivityNotFoundException e) {
                                Log.e(logTag, "unable_to_open_file");
                                AlertDialogs.showToast(appContext.getString(StringIds.generic_error_description),
                                        Toast.LENGTH_SHORT);
                            }
                        }
                    }
                    cursor.close();
                } else {
                    Log.e(logTag, "File download broadcast, ID_KEY mismatch");
                    AlertDialogs.showToast(context.getString(StringIds.generic_error_description), Toast.LENGTH_SHORT);
                }
                // The receiver is registered with the first pending id and removed once no id is
                // pending any more.
                if (pendingDownloadIds.isEmpty()) context.unregisterReceiver(this);
            } else {
                Log.e(logTag, "File download broadcast, unexpected action: " + action);
            }
        }
    };

    /**
     * Held weakly so a running download does not keep a closed activity alive. Each callback
     * checks for null before using it.
     */
    public final WeakReference<ModuleActivity> activityRef;
    public final String pageAddress;

    public FileDownloadTask(String address, ModuleActivity activity) {
        pageAddress = address;
        activityRef = new WeakReference<>(activity);
    }

    // create a download request for the response and enqueue it
    public static String downloadFile(Context context, Response response, String contentType) {

        // The headers copied come from the original request, not from the response. Only the first
        // value of each header name is copied.
        Request origReq = response.request();
        String urlStr = origReq.url().toString();
        Map<String, List<String>> headers = origReq.headers().toMultimap();
        Uri uri = Uri.parse(urlStr);
        DownloadManager.Request req = buildDownloadRequest(urlStr);

        if (!headers.isEmpty()) {
            for (String key : headers.keySet()) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                List<String> value = headers.get(key);
                if (value != null) {
                    req.addRequestHeader(key, value.get(0));
                }
            }
            // Clears the header map returned by toMultimap(), after its entries have been added to the
            // request.
            headers.clear();
        }

        String fileName;
        // Takes the file name from Content-Disposition when present. For example, 'attachment;
        // filename="report.pdf"' splits into tokens[1] '"report.pdf"', which becomes report.pdf.
        // The encoded form "filename*=" falls back to the URL's last path segment. 'filename = x'
        // gives one token, so the text after the last "=" is used, which is "x". A header without
        // "filename" gives null, which is replaced below.
        String disposition = response.headers().get("Content-Disposition");
        if (TextUtils.isEmpty(disposition)) {
            fileName = uri.getLastPathSegment();
        } else {
            fileName = disposition;
            if (fileName != null && fileName.contains("filename")) {
                if (fileName.contains("*=")) {
                    fileName = uri.getLastPathSegment();
                } else {
                    String[] tokens = fileName.split("filename=");
                    if (tokens.length > 1) {
                        fileName = tokens[1].replace("filename", "").replace("\"", "").trim();
                    } else {
                        int indexOfFileNameStart = fileName.lastIndexOf("=");
                        if (indexOfFileNameStart >= 0) {
                            fileName = fileName.substring(indexOfFileNameStart + 1).replace("\"",
                                    "").trim();
                        } else {
                            int lastSpaceIndex = fileName.lastIndexOf(" ");
                            if (lastSpaceIndex >= 0) {
                                fileName = fileName.substring(lastSpaceIndex + 1).replace("\"",
                                        "").trim();
                            }
                        }
                    }
                }
                LogUtils.log("disposition filename ", fileName);
            } else {
                fileName = null;
            }
        }
        // Covers an empty parse result. For example, a header ending in "filename=" splits into
        // one token, and the text after the last "=" is empty.
        if (TextUtils.isEmpty(fileName)) {
            fileName = uri.getLastPathSegment();
        }

        // For example, content type application/pdf with the name "view" gives "view.pdf". A name
        // already ending in .pdf is kept as is.
        if (!TextUtils.isEmpty(contentType) && contentType.equals("application/pdf") && fileName != null && !fileName.endsWith(".pdf")) {
            fileName = fileName + ".pdf";
        }

        // When credentials are stored for the URL, the original headers are rebuilt with a Basic
        // Authorization header. Every value of every key is then added to the download request.
        Credentials credential = CredentialAuthenticator.findCredentials(urlStr, "");
        if (credential != null) {
            Headers.Builder builder = origReq.headers().newBuilder();
            builder.set("Authorization", okhttp3.Credentials.basic(credential.getUserName(), credential.getPassword()));
            Map<String, List<String>> headerMap = builder.build().toMultimap();
            for (String key : headerMap.keySet()) {
                List<String> value = headerMap.get(key);
                if (value != null) {
                    for (String headerValue : value) {
                        req.addRequestHeader(key, headerValue);
                    }
                }
            }
            headerMap.clear();
        }

        enqueueDownload(context, fileName, req);

        // The DownloadManager fetches the URL itself, so this response body is never read and is
        // closed once the download is queued.
        response.close();

        return fileName;
    }

    public static void downloadCalendar(Context context, String urlStr) {

        Uri uri = Uri.parse(urlStr);

        if (uri != null) {

            if ("webcal".equals(uri.getScheme())) {
                urlStr = "https" + urlStr.substring("webcal".length());
            }

            DownloadManager.Request req = buildDownloadRequest(urlStr);

            String ICSFilename = uri.getLastPathSegment();
            enqueueDownload(context, ICSFilename, req);
        }
    }

    @Override
    public Object doInBackground(Object[] params) {
        ModuleActivity activity = activityRef.get();

        if (activity != null) {
            // The code treats results[2] as the content type and results[0] as an address.
            // Calendar content goes to downloadCalendar. Anything else goes through downloadFile,
            // whose file name becomes the result for onPostExecute. A calendar download, a bad
            // response or a missing activity returns null.
            Response response = NetworkClient.fetch(activity, pageAddress);
            if (PageInterceptor.isUnusableResponse(response))
            {
                Log.e(logTag, LogUtils.builder("bad response: ").append(pageAddress).toString());
            } else if (response != null) {
                String[] results = PageLoader.parseContent(response);

                if (results != null) {
                    if (results[2] != null && (results[2].equals("text/calendar") || results[0].endsWith(".ics"))) {
                        downloadCalendar(activity, results[0]);
                        response.close();
                    } else {
                        return downloadFile(activity, response, results[2]);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Object fileName) {
        super.onPostExecute(fileName);

        ModuleActivity activity = activityRef.get();

        // A cancelled task, or one whose activity is gone or finishing, shows no toast and leaves
        // the loader untouched. Otherwise the loader is hidden, also after a calendar download,
        // which gives no file name here.
        if (!isCancelled() && activity != null && !activity.isFinishing()) {
            activity.setLoaderVisible(false);
            if (!TextUtils.isEmpty((String) fileName)) {

                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, activity.getResources().getString(StringIds.toast_starting_download),
                            Toast.LENGTH_SHORT).show();
                    activity.setLoaderVisible(false);
                });
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // Without an address the task is cancelled before any background work. A cancelled
        // AsyncTask does not get onPostExecute.
        if (TextUtils.isEmpty(pageAddress)) {
            Log.e(logTag, "Download task without mPageAddress parameter");
            cancel(true);
        } else {
            final ModuleActivity activity = activityRef.get();

            // The loader is shown only for calendar addresses while the app is in the foreground.
            // onPostExecute hides it in every non-cancelled outcome where the activity is still
            // alive.
            if (KurogoApplication.isInForeground() && activity != null && UrlUtils.isCalendarFile(pageAddress)) {
                activity.setLoaderVisible(true);
            }
        }
    }

    /**
     * Runs the fetch on the caller's thread. A PDF returns the name from downloadFile, and a
     * calendar returns the last path segment of urlStr. Any other content returns null after
     * closing the response. The PDF test comes first, so a PDF whose address ends in .ics is still
     * handled as a PDF.
     */
    public static String downloadFromUrl(Context context, String urlStr) {
        Response response = NetworkClient.fetch(context, urlStr);
        if (PageInterceptor.isUnusableResponse(response)) {
            Log.e(logTag, "bad response: " + urlStr);
        } else if (response != null) {
            String[] results = PageLoader.parseContent(response);

            if (results != null && results[2] != null) {
                if (results[2].equals("application/pdf")) {
                    String fileName = downloadFile(context, response, results[2]);
                    LogUtils.log("filename from downLoadUrl ", fileName);
                    return fileName;
                }

                if (results[2].equals("text/calendar") || results[0].endsWith(".ics")) {
                    response.close();
                    // downloadCalendar queues its own request from the address, so this response
                    // is closed without being read.
                    downloadCalendar(context, urlStr);

                    Uri uri = Uri.parse(urlStr);
                    return uri.getLastPathSegment();
                }
            }
            response.close();
        }
        return null;
    }

    /**
     * The notification is visible while the download runs, and the download appears in the system
     * downloads list. The WebView's cookies for the URL and the app's user agent go along, so the
     * server sees the same session as in pages.
     */
    public static DownloadManager.Request buildDownloadRequest(String urlStr) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlStr));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);

        String userAgent = AppPrefs.getUserAgent();
        request.addRequestHeader("User-Agent", userAgent);

        String cookies = CookieManager.getInstance().getCookie(urlStr);
        request.addRequestHeader("Cookie", cookies);

        return request;
    }

    /**
     * The title doubles as the MIME source through its extension. For example, "report.pdf" gives
     * application/pdf, and a title without an extension leaves the MIME type null.
     */
    public static void enqueueDownload(Context context, String title,
                                       DownloadManager.Request request) {
        request.setTitle(title);
        String mime = null;
        String ext = MimeTypeMap.getFileExtensionFromUrl(title);
        if (ext != null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        request.setMimeType(mime);
        request.setDescription(context.getString(StringIds.toast_starting_download) + " " + title);

        // Registered before enqueue, so a download that finishes quickly cannot complete before
        // the receiver is listening; only once, on the application context, while ids are pending.
        if (pendingDownloadIds.isEmpty()) context.getApplicationContext().registerReceiver(downloadCompleteReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        DownloadManager manager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(request);

        // The id is recorded only after enqueue returns, and the receiver ignores any completion
        // whose id is not in this list.
        pendingDownloadIds.add(id);
        AlertDialogs.showToast(context.getString(StringIds.toast_starting_download), Toast.LENGTH_SHORT);
    }
}
