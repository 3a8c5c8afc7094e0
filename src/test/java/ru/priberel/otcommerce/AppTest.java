package ru.priberel.otcommerce;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.ShopBackend;
import ru.nonamedev.otcommerce.R;
import ru.priberel.otcommerce.config.AppConfig;

/**
 * Starts the stand-in backend, points AppConfig at it and runs MainActivity against it. The test
 * plays the WebViews' part through the WebViewClients that the app sets.
 */
public abstract class AppTest {

    protected ShopBackend backend;
    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        backend = new ShopBackend();
        AppConfig.baseUrl = backend.baseUrl();
        AppConfig.demoSuffix = "_app_demo";
        AppConfig.demoMode = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds; ConfigLoader answers from a real thread. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private NetworkInfo network;

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online && network == null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    protected boolean shown(int id) {
        View v = activity.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
    }

    protected void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String string(int res) {
        return activity.getString(res);
    }

    /** The error banner's text, or null while it is hidden. */
    protected String error() {
        return shown(R.id.errorDialog) ? text(R.id.errorMessage) : null;
    }

    protected WebView web(int id) {
        return (WebView) activity.findViewById(id);
    }

    protected String lastUrl(int id) {
        return shadowOf(web(id)).getLastLoadedUrl();
    }

    /** Plays a WebView's load of url: started, the given resources, finished. */
    protected void load(int id, String url, String... resources) {
        WebView view = web(id);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        for (String resource : resources) client.onLoadResource(view, AppConfig.baseUrl + resource);
        client.onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and goes to the login form, from "do you have an account?" if it shows. */
    protected void startAtLoginForm() {
        start();
        waitFor(() -> shown(R.id.no_accounts) || shown(R.id.loginForm));
        click(R.id.yesBtn);
    }

    protected void logIn(String name, String password, boolean remember) {
        startAtLoginForm();
        type(R.id.loginName, name);
        type(R.id.password, password);
        if (remember) click(R.id.isRemember);
        click(R.id.login);
    }
}
