/*
 * Captures the default display size when constructed and reads pixel metrics lazily through the
 * window service on the first getPixelWidth call, caching both width and height.
 */
package ru.priberel.otcommerce.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenInfo {

    private int displayWidth;
    private int displayHeight;
    /**
     * Zero means "not yet read". If the metrics themselves report a width of zero, they are
     * fetched again on every call.
     */
    private int pixelWidth = 0;
    private int pixelHeight = 0;

    private Activity activity;
    private Context context;

    ScreenInfo(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.displayWidth = size.x;
        this.displayHeight = size.y;

    }

    public int getPixelWidth() {
        if(pixelWidth == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            // Uses the stored context rather than the activity, so a null context from a wrong
            // setup order fails here.
            WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            pixelWidth = metrics.widthPixels;
            // Height is cached in the same pass as width.
            pixelHeight = metrics.heightPixels;
        }
        return pixelWidth;
    }
}
