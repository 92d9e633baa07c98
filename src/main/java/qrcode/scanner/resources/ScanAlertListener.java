package qrcode.scanner.resources;

import android.app.Activity;
import android.content.DialogInterface;

/** OK on the alert that shows a scanned code: closes the dialog and the scanner screen. */
public class ScanAlertListener implements DialogInterface.OnClickListener {
    /**
     * This is the scanner screen that shows the alert. It is finished on OK.
     */
    private final Activity activity;

    public ScanAlertListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before its activity finishes.
        dialog.dismiss();
        activity.finish();
    }
}
