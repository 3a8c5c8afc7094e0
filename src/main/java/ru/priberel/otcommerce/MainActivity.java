/*
 * Runs the whole app in one activity. onCreate builds the shared AppState, registers a
 * LoadingController in it and opens LoginPage. Back presses are routed by the page name kept in
 * that state.
 */
package ru.priberel.otcommerce;

import android.app.Activity;
import android.os.Bundle;

import ru.priberel.otcommerce.config.AppConfig;
import ru.priberel.otcommerce.core.AppState;
import ru.priberel.otcommerce.core.LoadingController;
import ru.priberel.otcommerce.shop.LoginPage;
import ru.nonamedev.otcommerce.R;

public class MainActivity extends Activity {

    public static int requestTimeout = 5000;
    public static int loadTimeout = 5000;
    /**
     * The error dialog stays up for this many milliseconds (10000 ms, ten seconds) before
     * showError's timer hides it.
     */
    public static int errorDisplayMs = 10000;
    public static String banner = "=====OTSHOP======";
    private AppState state;

    @Override
    public void onBackPressed() {

        // With no page name set, the task goes to the background and the activity is not finished.
        if (state.getPage() == null) {
            moveTaskToBack(true);
        } else if (state.getPage().equals("home")) {
            new LoginPage(state, false);
        } else if (state.getPage().equals("viewShop")) {
            // On viewShop, back reloads the base URL in the active web view instead of stepping
            // back through its history.
            state.getActiveWebView().loadUrl(AppConfig.baseUrl);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        state = new AppState();
        // setContext must come before setActivity, because ScreenInfo keeps the context that is
        // stored at that moment.
        state.setContext(getApplicationContext());
        state.setActivity(this);
        new LoadingController(state);
        new LoginPage(state, false);
    }

}
