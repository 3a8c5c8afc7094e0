package ru.priberel.otcommerce.core;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

public class LayoutHelper {

    /**
     * Called once a new page stands in the root layout: hides the soft keyboard that the previous
     * page may have left open.
     */
    public static void applyTo(Context context, RelativeLayout root) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }
}
