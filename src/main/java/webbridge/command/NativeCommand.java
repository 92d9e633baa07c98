package webbridge.command;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import app.url.KgoUrlRef;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * An abstract class for defining a native method that can be called from the webview.  This does
 * not have to be an actual OS command as in execute from shell, but just an action that needs to
 * be executed on the native side.
 */
public abstract class NativeCommand {
  /**
   * Each command is built from one bridge url, which must carry a numeric statusCallback, or
   * parseInt throws.
   */
  public final KgoUrlRef bridge;
  public final String command;
  public final Map<String, List<String>> params;
  public final int callbackId;
  /**
   * Held weakly so a pending command does not keep a closed activity alive; every handler checks
   * for null first.
   */
  public WeakReference<ModuleActivity> activityRef;

  public NativeCommand(KgoUrlRef bridge, ModuleActivity parent) {
    this.bridge = bridge;
    this.command = bridge.getPath();
    this.params = bridge.getAllParams();
    this.callbackId = Integer.parseInt(bridge.getQueryParam("statusCallback"));
    this.activityRef = new WeakReference<ModuleActivity>(parent);
  }
  
  /**
   * Start the OS action to execute the command
   */
  public abstract void execute();

  /**
   * Optional method that is called in {@link ModuleActivity} after the
   * action is done.  The data can have a payload in the case where the user is supplying data
   * to the webapp.
   */
  public void onResult(int resultCode, Intent data) {}
}
