/*
 * Provides the chrome client shared by module web views. It handles file-upload requests,
 * fullscreen video custom views, geolocation prompts, window.open popups and page titles, and
 * configureWebView applies the settings used for such views. Upload state lives in static fields.
 * onShowFileChooser stores the page's callback, launchFileChooser creates the pending capture Uri
 * and starts a chooser with request code 512, and handleFileChooserResult answers the stored
 * callback and clears that state. The activity is held weakly, and the callbacks that use it check
 * it for null first.
 */
package app.webclient;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.resources.ids.StringIds;
import app.core.AppPrefs;
import app.navigation.UrlRouter;
import app.dialogs.AlertDialogs;
import app.dialogs.IntentHelper;
import app.dialogs.PermissionRequest;
import app.dialogs.PermissionUtils;
import app.dialogs.VersionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.webview.KgouiWebView;

public class ModuleChromeClient extends android.webkit.WebChromeClient implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The Uri delivered by the latest successful pick. It is offered again if a later chooser is
     * cancelled, and configureWebView clears it.
     */
    public static Uri lastCaptureUri;
    public static ValueCallback<Uri> fileCallback;
    public static ValueCallback<Uri[]> fileCallbackMulti;
    /**
     * The output location handed to camera apps. It is used as the result when the returned intent
     * carries no data Uri.
     */
    public static Uri pendingCaptureUri;

    public static final String TAG = ModuleChromeClient.class.getSimpleName();
    public final WeakReference<ModuleActivity> activityRef;
    /**
     * Kept from onShowCustomView so onHideCustomView can tell the WebView the custom view is gone.
     */
    public CustomViewCallback customViewCallback;
    /**
     * Set only when a VideoView was started in fullscreen, so stopVideoPlayback has something to
     * stop.
     */
    public WeakReference<VideoView> videoViewRef;

    /**
     * Either answer ends by opening the file chooser. Denial only removes the camera entries,
     * because launchFileChooser checks the camera permission itself.
     */
    public final PermissionRequest.PermissionCallback cameraPermissionCallback = new PermissionRequest.PermissionCallback() {
        @Override
        public void onDenied() {
            Log.w(TAG, "user refused camera permissions");
            final ModuleActivity activity = activityRef.get();
            if (activity == null) {
                Log.e(TAG, "no activity, refused camera permissions");
                return;
            }

            // A false rationale after a denial means the system will not prompt again, so the user
            // gets a toast instead.
            boolean hasCameraPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA);
            if (!hasCameraPermission) {
                Log.w(TAG, "show alert after permission refused");
                Toast.makeText(activity, StringIds.camera_disabled_body, Toast.LENGTH_SHORT).show();
            }

            launchFileChooser(activity);
        }

        @Override
        public void onGranted() {
            Log.w(TAG, "permission granted, camera callback");
            if (activityRef.get() != null) launchFileChooser(activityRef.get());
        }
    };

    public ModuleChromeClient(ModuleActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Trace: a camera capture returns RESULT_OK with no data Uri, so pendingCaptureUri is
     * delivered. A later cancel then redelivers that same Uri through lastCaptureUri. Whichever
     * branch runs, every pending field is cleared at the end, so each stored callback is answered
     * at most once by this method.
     */
    public static void handleFileChooserResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri data_uri;

            //Determine which type of activity handled the result, if its Uri is not null then assume
            //content chooser was used, if it is null use location of the capture uri
            if (data != null && data.getData() != null) {
                data_uri = data.getData();
            } else {
                data_uri = pendingCaptureUri;
            }

            if (fileCallbackMulti != null) {
                fileCallbackMulti.onReceiveValue(new Uri[]{data_uri});
                lastCaptureUri = data_uri;
            }
            if (fileCallback != null) {
                fileCallback.onReceiveValue(data_uri);
                lastCaptureUri = data_uri;
            }
        } else {
            Log.w(TAG, "user canceled capture");
            // Capture failed, but we might have a image...
            if (fileCallbackMulti != null) {
                if (lastCaptureUri != null) {
                    fileCallbackMulti.onReceiveValue(new Uri[]{lastCaptureUri});
                } else {
                    // Passing null reports to the page that no file was chosen.
                    fileCallbackMulti.onReceiveValue(null);
                }
            }

            if (fileCallback != null) {
                if (lastCaptureUri != null) {
                    fileCallback.onReceiveValue(lastCaptureUri);
                } else {
                    fileCallback.onReceiveValue(null);
                }
            }
        }
        // Clearing here means a stray result with no open request finds no callback to answer.
        pendingCaptureUri = null;
        fileCallbackMulti = null;
        fileCallback = null;
    }

    public final void stopVideoPlayback() {
        if (videoViewRef != null && videoViewRef.get() != null) videoViewRef.get().stopPlayback();
        // The reference is dropped even when nothing was playing, so a second call, for example
        // onError followed by onCompletion, finds nothing to stop.
        videoViewRef = null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return null;
        }

        // A new spinner is created on each call. The null return above leaves the choice to the
        // WebView when the activity is gone.
        return new ProgressBar(activity);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopVideoPlayback();
    }

    /*
     *  Grab browser console messages for debugging in case of problems with page
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // Only ERROR and WARNING messages reach the log. Returning true tells the WebView the
        // message was handled.
        String msg;
        ConsoleMessage.MessageLevel level = cm.messageLevel();

        if (level == ConsoleMessage.MessageLevel.ERROR) {
            msg = cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId();
            Log.e(TAG, msg);
        } else if (level == ConsoleMessage.MessageLevel.WARNING) {
            msg = cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId();
            Log.w(TAG, msg);
        } else {
            msg = cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId();
        }
        return true;
    }

    @Override
    public boolean onCreateWindow(final WebView parentView, boolean isDialog, boolean isUserGesture,
                                  Message resultMsg) {

        // Without an activity the request goes to the base class, so no popup is created here.
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            return super.onCreateWindow(parentView, isDialog, isUserGesture, resultMsg);
        }

        // The popup is a child KgouiWebView with the parent's layout parameters and the same
        // settings, added inside the parent view.
        WebView childView = new KgouiWebView(activity);
        childView.setLayoutParams(parentView.getLayoutParams());
        configureWebView(activity, childView);
        parentView.addView(childView);

        // The transport must receive the child before sendToTarget, which completes the WebView's
        // new-window request.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childView);
        resultMsg.sendToTarget();

        childView.setWebViewClient(new FormPostWebClient(activity) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // The base result is ignored, so every link in the popup loads inside the popup
                // itself.
                super.shouldOverrideUrlLoading(view, url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                view.loadUrl(url);
                return true;
            }
        });

        childView.setWebChromeClient(new ModuleChromeClient(activity) {
            @Override
            public void onCloseWindow(WebView window) {
                // When the page closes the popup window, the child view is removed from its
                // parent.
                parentView.removeView(window);
            }
        });

        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopVideoPlayback();
        // Returning false makes MediaPlayer also call onCompletion, which calls stopVideoPlayback
        // again.
        return false;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // There are three paths. With location services off, a dialog leads to a denial. Without
        // the fine-location permission, a dialog either requests it or denies. Otherwise access is
        // granted at once. In every invoke, retain=false, so the WebView asks again next time.
        final ModuleActivity activity = activityRef.get();
        if (activity == null) return;

        final PermissionRequest.PermissionCallback permissionCallback = new PermissionRequest.PermissionCallback() {
            @Override
            public void onGranted() {
                // Answers are skipped once the activity is finishing.
                if (!activity.isFinishing()) {
                    callback.invoke(origin, true, false);
                }
            }

            @Override
            public void onDenied() {
                if (!activity.isFinishing()) {
                    callback.invoke(origin, false, false);
                }
            }
        };

        if (!PermissionUtils.isLocationEnabled(activity)) {
            AlertDialogs.showLocationServicesDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (!activity.isFinishing()) {
                        callback.invoke(origin, false, false);
                    }
                }
            });
        } else if (!PermissionUtils.isPermissionGranted(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialogs.showLocationPermissionDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PermissionUtils.requestPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION, permissionCallback);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (!activity.isFinishing()) {
                        callback.invoke(origin, false, false);
                    }
                }
            });
        } else {
            callback.invoke(origin, true, false);
        }
    }


    @Override
    public void onHideCustomView() {
        stopVideoPlayback();
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The title is set only once loading reaches 100, and only when the activity is alive and
        // has an action bar.
        if (newProgress == 100) {
            final String title = VersionUtils.getUsableTitle(view);
            final ModuleActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            if (activity.getSupportActionBar() == null) return;
            activity.getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // The callback is stored before the type check, so onHideCustomView can answer the WebView
        // even for views that are not handled here.
        customViewCallback = callback;
        if (!(view instanceof FrameLayout)) {
            Log.w(TAG, "no-op else here, action bar not hidden");
            return;
        }

        if (activityRef == null || activityRef.get() == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        activityRef.get().getSupportActionBar().hide();

        final FrameLayout layout = (FrameLayout) view;
        // A focused VideoView is played with this object as its completion and error listener,
        // which ties its end to stopVideoPlayback.
        if (layout.getFocusedChild() instanceof VideoView) {
            VideoView videoView = (VideoView) layout.getFocusedChild();
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.start();
            videoViewRef = new WeakReference<>(videoView);
        } else {
            View control = layout.getFocusedChild();
            if (control == null && layout.getChildCount() > 0) {
                control = layout.getChildAt(0);
            }
            if (control != null) {
                // The listener returns false, so key events are not consumed and still reach the
                // view's normal handling.
                control.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        return false;
                    }
                });
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // Stored before anything else so that whichever path later opens the chooser can have
        // handleFileChooserResult answer this callback.
        fileCallbackMulti = filePathCallback;
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "open chooser reference is null");
            return false;
        }

        // The camera permission flow runs only on API 23 and above with a camera. Otherwise, or
        // when the permission is already granted, the chooser opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            SharedPreferences globalPrefs = AppPrefs.getGlobalPrefs();
            if (!PermissionUtils.isPermissionGranted(activity, android.Manifest.permission.CAMERA)) {
                // A CAMERA key in the global prefs selects the repeat-request path. Without that
                // key, an intro alert is shown first and its button requests the permission.
                if (globalPrefs.contains(android.Manifest.permission.CAMERA)) {
                    // Here a false rationale means a further request would not show a prompt, so a
                    // dialog is shown instead and no chooser opens.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA)) {
                        AlertDialogs.showCameraDisabledDialog((AppCompatActivity) activity);
                        return false;
                    }

                    PermissionUtils.requestPermission(activity, android.Manifest.permission.CAMERA,
                            cameraPermissionCallback);
                    // Returning true keeps the request open. The chooser is opened later by
                    // cameraPermissionCallback.
                    return true;
                } else {
                    AlertDialogs.showAlert(activity, activity.getString(StringIds.camera_title),
                            activity.getString(StringIds.camera_intro),
                            -1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    PermissionUtils.requestPermission(activity, android.Manifest.permission.CAMERA,
                                            cameraPermissionCallback);
                                }
                            }
                    );
                    return true;
                }
            }
        }
        launchFileChooser(activity);

        return true;
    }

    /**
     * The content intent picks any image. With a camera and the permission granted, it becomes a
     * chooser with one explicit intent per camera activity, each told to write to
     * pendingCaptureUri with read and write grants. With two camera apps, for example, the chooser
     * shows the picker plus two camera entries.
     */
    public void launchFileChooser(ModuleActivity activity) {
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        PackageManager packageManager = activity.getPackageManager();
        Intent contentIntent = new Intent();
        Intent cameraIntent;
        contentIntent.setType("image/*");
        contentIntent.setAction(Intent.ACTION_GET_CONTENT);

        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                PermissionUtils.isPermissionGranted(activity, android.Manifest.permission.CAMERA)) {
            // Offer every camera app as an extra choice next to the content picker
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<Intent> cameraIntentList = new ArrayList<>();
            if (captureIntent.resolveActivity(packageManager) != null) {
                // A new capture Uri is made only when some activity can handle image capture.
                // Otherwise pendingCaptureUri keeps its value from before.
                pendingCaptureUri = IntentHelper.createCameraImageUri(activity);

                for (ResolveInfo intentInfo : packageManager.queryIntentActivities(captureIntent, 0)) {
                    String packageName = intentInfo.activityInfo.packageName;
                    cameraIntent = new Intent(captureIntent);
                    cameraIntent.setComponent(new ComponentName(intentInfo.activityInfo.packageName,
                            intentInfo.activityInfo.name));
                    cameraIntent.setPackage(packageName);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCaptureUri);
                    cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cameraIntentList.add(cameraIntent);
                }
            }

            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, contentIntent);
            // The title and extra entries are added only when at least one camera activity was
            // found; otherwise the chooser wraps just the picker.
            if (!cameraIntentList.isEmpty()) {
                chooser.putExtra(Intent.EXTRA_TITLE, activity.getString(StringIds.file_chooser_upload_image));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        cameraIntentList.toArray(new Parcelable[cameraIntentList.size()]));
            }
            // Both branches start the picker for a result, with request code 512.
            UrlRouter.startActivityWithFlags(activity, chooser, 512);
        } else {
            UrlRouter.startActivityWithFlags(activity, contentIntent, 512);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(Context context, WebView view) {
        WebSettings settings = view.getSettings();
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setGeolocationEnabled(true);
        // The geolocation database lives in the app's files directory, under a folder named by
        // AppPrefs.getAppName().
        settings.setGeolocationDatabasePath(context.getFilesDir().getPath() + "/" +
                AppPrefs.getAppName() + "/databases/");
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setNeedInitialFocus(true); // grab first form focus
        settings.setSaveFormData(false);
        settings.setSupportMultipleWindows(true); // window.open reaches onCreateWindow
        settings.setSupportZoom(true);

        // Fitting to screen
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // File and content URL access are all switched off for views configured here.
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // The app cache also sits under the app-name folder in the files directory.
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(context.getFilesDir().getPath() + "/" +
                AppPrefs.getAppName() + "/caches/");
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // This call comes after the earlier false setting, so scripts end up able to open windows
        // without a user gesture, and those windows reach onCreateWindow.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Compatibility mode lets an HTTPS page load some HTTP resources, with the WebView
        // deciding which ones.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Set user agent string
        settings.setUserAgentString(AppPrefs.getUserAgent());

        // Set built in zoom controls but hide them by default
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        lastCaptureUri = null;
        pendingCaptureUri = null;
    }
}
