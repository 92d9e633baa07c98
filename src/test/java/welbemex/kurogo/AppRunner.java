package welbemex.kurogo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.navigation.PageLoader;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * The start command (README), not a test of the default run: starts the site server stand-in and
 * the app from its launcher, opens the home page or the URL given as -Durl=..., prints what the
 * screen shows and writes a PNG of it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner extends SiteTest {

    @Test
    public void run() throws Exception {
        ModuleActivity activity = startApp();
        String url = System.getProperty("url");
        if (url != null && !url.isEmpty()) {
            PageLoader.loadUrl(activity, url);
            // A loaded page may carry extra query parameters, so the URL followed by "?" also
            // counts as arrived.
            waitFor(url, () -> url.equals(pageUrl(activity)) || pageUrl(activity).startsWith(url + "?"));
        }
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Page:  " + pageUrl(activity));
        // Script and style bodies go first; otherwise their code would be left as text once the
        // tags are stripped.
        System.out.println("Text:  " + pageHtml(activity).replaceAll("(?s)<(script|style).*?</\\1>", " ")
                .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());

        View screen = activity.getWindow().getDecorView();
        // A fixed 480×800 screen: the view is measured and laid out at exactly the bitmap's size
        // before drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory, and FileOutputStream creates no directories, so
        // target must already exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
