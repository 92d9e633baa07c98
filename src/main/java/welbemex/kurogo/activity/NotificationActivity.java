/*
 * Forwards a notification tap to ModuleActivity and finishes itself on every resume. A non-empty
 * url extra opens that URL, tagged with the URL under TAG and a notification-received state;
 * otherwise ModuleActivity opens with no URL and a warning is logged.
 */
package welbemex.kurogo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {
    public static final String TAG = NotificationActivity.class.getSimpleName();

    @Override
    public void onResume() {
        super.onResume();
        String str;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing url key yields an empty string, which is handled like having no extras.
            str = extras.getString("url", "");
        } else {
            str = null;
        }
        if (extras == null || str == null || str.isEmpty()) {
            Intent intent = new Intent(this, ModuleActivity.class);
            Log.w(TAG, "notification activity did not send url to open");
            startActivity(intent);
            finish();
        } else {
            Intent createUrlIntent = ModuleActivity.createUrlIntent(this, str);
            createUrlIntent.putExtra(TAG, str);
            createUrlIntent.putExtra("STATE", "STATE_NOTIFICATION_RECEIVED");
            startActivity(createUrlIntent);
            finish();
        }
    }
}
