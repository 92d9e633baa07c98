/*
 * Opens the system calendar's insert screen prefilled from the bridge query and answers the page
 * once that screen returns. execute maps start, end, location, title, all-day and a description
 * built from description and url onto ACTION_INSERT extras and starts it with request code 88
 * through the activity. onResult then flags the toolbar for refresh and reports {"added": true}
 * when the returned intent is present.
 */
package webbridge.command;

import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;

import app.resources.ids.StringIds;
import app.url.KgoUrlRef;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a command that opens the appropriate native UI for adding a calendar event.
 */
public class CalendarEventCommand extends NativeCommand {
  public CalendarEventCommand(KgoUrlRef bridge,
                              ModuleActivity parent) {
    super(bridge, parent);
  }

  @Override
  public void onResult(int resultCode, Intent data) {
    ModuleActivity activity = activityRef.get();
    if (activity == null) {
      Log.w("a", "chrome client activity reference is null");
      return;
    }
    // The refresh flag is set on every return, even one without data, which sends the page
    // nothing.
    activity.getToolbar().setTag(StringIds.refresh, true);
    if (data != null) {
        JSONObject nativeApiData = new JSONObject();
        try {
            nativeApiData.put("added", true);
            activity.sendNativeApiCallback(callbackId, nativeApiData, null);
        } catch (JSONException e) {
        }
    }
  }

  @Override
  public void execute() {

      ModuleActivity activity = activityRef.get();
      if (activity == null) {
          Log.w("a", "chrome client activity reference is null");
          return;
      }

      Intent i = new Intent(Intent.ACTION_INSERT);
      i.setData(Events.CONTENT_URI);
      if(bridge.hasParam("start")){
          // Times arrive in seconds and the calendar expects milliseconds, so 1700000000 becomes
          // 1700000000000; zero or negative values are left out, and so is a value that is not a
          // number.
          long startTime = millis(bridge.getQueryParam("start"));
          if (startTime > 0) {
              i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
          }
      }

      if(bridge.hasParam("end")){
          long endTime = millis(bridge.getQueryParam("end"));
          if (endTime > 0) {
              i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
          }
      }

      if(bridge.hasParam("location")){
          i.putExtra(Events.EVENT_LOCATION, bridge.getQueryParam("location"));
      }

      if(bridge.hasParam("title")){
          i.putExtra(Events.TITLE, bridge.getQueryParam("title"));
      }

      String allDay = bridge.getQueryParam("allday");
      // Only the exact strings "true" and "1" mark the event all-day; "TRUE" or "yes" leave the
      // extra out.
      if ((allDay != null) && (allDay.equals("true") || allDay.equals("1"))) {
          i.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
      }

      StringBuilder description = new StringBuilder(0);
      if(bridge.hasParam("description")){
          description.append(bridge.getQueryParam("description"));
      }

      // The url follows the description after a blank line, e.g. "Talk" and a url give "Talk\n\n"
      // followed by the url; with no description the url stands alone.
      if(bridge.hasParam("url")){
          if (description.length() > 0) {
              description.append("\n\n");
          }
          description.append(bridge.getQueryParam("url"));
      }

      // An empty description adds no extra at all.
      if (description.length() > 0) {
          i.putExtra(Events.DESCRIPTION, description.toString());
          description.setLength(0);
      }

      activity.startHandlerActivity(i, this, 88);
  }

  /** Seconds, with or without a fraction, in milliseconds; 0 for a value that is not a number. */
  private static long millis(String seconds) {
      try {
          // Double parsing accepts fractions and the cast truncates, so "1.5" gives 1500 and
          // "1.0009" gives 1000.
          return seconds == null ? 0 : (long) (Double.parseDouble(seconds) * 1000);
      } catch (NumberFormatException e) {
          return 0;
      }
  }
}
