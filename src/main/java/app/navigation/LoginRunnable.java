/*
 * Resumes navigation after login. A ModuleActivity sends the page through UrlRouter's
 * authenticated-URL handling. Any other activity starts a module for the page's full URL and then
 * clears UrlRouter's launchingModule flag.
 */
package app.navigation;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.url.KgoUrlRef;

import welbemex.kurogo.activity.ModuleActivity;

public final class LoginRunnable implements Runnable {
    public final AppCompatActivity activity;
    public final KgoUrlRef page;

    public LoginRunnable(AppCompatActivity activity, KgoUrlRef page) {
        this.activity = activity;
        this.page = page;
    }

    @Override
    public void run() {
        if (activity instanceof ModuleActivity) {
            UrlRouter.handleAuthenticatedUrl((ModuleActivity) activity, page);
        } else {
            Log.w("d", "login creates new Module Activity");
            UrlRouter.startModule(activity, page.getFullUrl());
            UrlRouter.launchingModule = false;
        }
    }
}
