/*
 * Opens content outside the app through Android intents and builds a shareable URI for camera
 * photos. openIntentUrl and openUrl first check whether an activity can handle the intent, and
 * only then hand it to launchResolvedIntent. launchResolvedIntent turns the intent into an
 * explicit one aimed at the default handler. When no activity resolves, the fallbacks are the
 * store page for the intent's package, the system chooser, or a toast. launchPackageOrChooser does
 * the same for a package name, and reports through its return value whether anything could be
 * launched.
 */
package app.dialogs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.core.AppPrefs;
import app.resources.ids.StringIds;
import app.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IntentHelper
{

    public static void showChooser(Context context, Uri fileUri)
    {
        // The chooser always appears, even when only one app can handle the URI, so the user picks
        // the viewer each time.
        String chooserTitle = context.getResources().getString(StringIds.dialog_choose_application);

        Intent viewIntent = new Intent(Intent.ACTION_VIEW, fileUri);
        Intent viewChooser = Intent.createChooser(viewIntent, chooserTitle);

        context.startActivity(viewChooser);
    }

    public static void openIntentUrl(Context context, String address)
    {
        LogUtils.logDebug("open Intent URL ", address);

        // Any failure is caught below and only logged, for example a malformed intent: URI from
        // parseUri or no activity from startActivity. The caller gets no signal.
        try {
            // always go for external first?

            Intent intent = Intent.parseUri(address, Intent.URI_INTENT_SCHEME);
            // The browsable category, together with the cleared component and selector, limits the
            // intent to activities that accept links from a browser. The URI cannot pick an
            // explicit target this way.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);

            PackageManager packageManager = context.getPackageManager();
            if (intent.resolveActivity(packageManager) != null) {
                launchResolvedIntent(context, intent, packageManager);

            } else {
                String mobileUriPackage = intent.getPackage();
                // An unresolved intent that still names a package is treated as an app that is not
                // installed, and the market details page for that package is opened instead.
                if (mobileUriPackage != null && !mobileUriPackage.isEmpty()) {
                    Uri uri = Uri.parse("market://details?id=" + mobileUriPackage).normalizeScheme();
                    Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(playStoreIntent);

                } else {
                    // TODO: appropriate action? maybe a redirect that goes to the URL?
                    Uri uri = Uri.parse(address);
                    // Falls back to the raw address, which is then shown in a chooser. If no app
                    // can view it either, startActivity throws and the outer catch logs the
                    // failure.
                    if (uri != null) {
                        showChooser(context, uri.normalizeScheme());
                    }
                }
            }

        } catch (Exception e) {
            LogUtils.logException(e, LogUtils.builder("Exception opening intent URL: "));
        }
    }


    public static void openUrl(Context context, String targetUrl)
    {
        Uri parsedUri = Uri.parse(targetUrl);
        Intent externalIntent =  new Intent(Intent.ACTION_VIEW, parsedUri);

        PackageManager packageManager = context.getPackageManager();

        // Checking resolution first avoids an ActivityNotFoundException. Unsupported schemes only
        // show a short toast.
        if (externalIntent.resolveActivity(packageManager) != null) {
            launchResolvedIntent(context, externalIntent, packageManager);

        } else {
            String errorMsg = context.getString(StringIds.unsupported_scheme_error_description);
            AlertDialogs.showToast(errorMsg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Precondition: the intent must already resolve, because resolveInfo is dereferenced without a
     * null check. Both callers in this file check this first. The intent is mutated and becomes
     * explicit, so the default handler opens directly without a disambiguation prompt.
     */
    public static void launchResolvedIntent(Context context, Intent intent, PackageManager packageManager)
    {
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
        intent.setPackage(resolveInfo.resolvePackageName);
        // The new-task flag lets this launch from a non-activity context. Clear-top reuses an
        // existing instance of the target by finishing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }


    /**
     * Returns true when something was launched: the app's own launch intent, a resolved VIEW
     * intent, or a chooser. It returns false only when nothing at all can handle packageName read
     * as a URI.
     */
    public static boolean launchPackageOrChooser(Context context, String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        Intent targetApp = packageManager.getLaunchIntentForPackage(packageName);

        if (targetApp != null) {
            context.startActivity(targetApp);

        } else  {
            // not installed.

            Uri packageUri = Uri.parse(packageName);
            Intent packageIntent = new Intent(Intent.ACTION_VIEW, packageUri);

            List<ResolveInfo> resolutions = packageManager.queryIntentActivities(packageIntent, 0);

            if (resolutions.size() > 0) {
                ResolveInfo resolveInfo = packageManager.resolveActivity(packageIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // This branch runs only when there are candidate handlers but no default can be
                // chosen. Each candidate becomes its own explicit intent and is offered through
                // the chooser.
                if (resolveInfo == null && packageIntent.resolveActivity(packageManager) == null) {
                    // use chooser

                    List<Intent> intentList = new ArrayList<>();

                    for (ResolveInfo loopInfo : resolutions) {
                        String resolvePackage = loopInfo.activityInfo.packageName;

                        Intent loopIntent = new Intent(packageIntent);
                        loopIntent.setComponent(new ComponentName(loopInfo.activityInfo.packageName, loopInfo.activityInfo.name));
                        loopIntent.setPackage(resolvePackage);

                        intentList.add(loopIntent);
                    }

                    // TODO: only show chooser if multiple apps are installed
                    Intent mobileLoginChooser = new Intent(Intent.ACTION_CHOOSER);
                    // The chooser carries only initial intents and no EXTRA_INTENT. The list is
                    // converted to a Parcelable array because that is the type the extra expects.
                    mobileLoginChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
                    context.startActivity(mobileLoginChooser);

                } else {

                    launchResolvedIntent(context, packageIntent, packageManager);
                }

            } else {
                return false;
            }
        }

        return true;
    }


    /**
     * Returns null if the file cannot be created. The authority must match a FileProvider declared
     * for the app's package plus ".FileAuthority", or getUriForFile throws.
     */
    public static Uri createCameraImageUri(Context context)
    {
        Uri photoUri = null;
        String photoName = LogUtils.builder("camera_").append(System.currentTimeMillis()).toString();

        try {

            File photoDirectory = new File(context.getFilesDir(), "shared");

            if (!photoDirectory.exists()) {
                photoDirectory.mkdirs();
            }

            // createTempFile adds a unique part between prefix and suffix, so two calls in the
            // same millisecond still give distinct files.
            File photoFile = File.createTempFile(photoName, ".jpg", photoDirectory);
            photoUri = FileProvider.getUriForFile(context, AppPrefs.getAppPackage() + ".FileAuthority", photoFile);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.e("e.a.x.d", "file exception: " + ioe.getMessage());
        }

        return photoUri;
    }
}
