/*
 * Shows the shop site inside two WebViews that the host holds as an active and an inactive view.
 * The constructor inflates the layout, then loads a URL built from the base address, device
 * language and login data into the active view. Each view gets its own WebViewClient, which
 * watches loaded resource URLs for marker strings and uses them to decide, when a page finishes,
 * whether to call host.toggleWebViews and record history, or to show an error and possibly reopen
 * LoginPage after a timer. Link clicks are caught and loaded into the active view by hand, with
 * touches blocked until that load ends. A focus listener sets the views' default zoom through
 * reflection.
 */
package ru.priberel.otcommerce.shop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONObject;

import ru.priberel.otcommerce.MainActivity;
import ru.priberel.otcommerce.core.AppState;
import ru.priberel.otcommerce.core.UrlHistory;
import ru.priberel.otcommerce.config.AppConfig;
import ru.nonamedev.otcommerce.R;

/**
 * All work starts in the constructor: there are no public methods apart from it and the nested
 * listener class.
 */
public class ShopPage {

    private AppState host = null;
    /**
     * Whole URL of the last resource that carried the error marker. Both clients share this field:
     * onPageStarted clears it and onPageFinished reads it to choose the error branch.
     */
    private String errorNotice;
    /**
     * Stack of visited shop URLs, started with the base URL. It is pushed after successful
     * non-home loads and popped on the HistoryBack action.
     */
    private UrlHistory history;
    private String authLogin;
    private String authPass;
    public ShopPage( AppState host, String login, String password ) {

        this.host = host;
        this.authLogin = login;
        this.authPass = password;

        // The layout must be shown before loadShop runs, because loadShop finds otView and
        // otViewSec by id through the activity.
        final View view = this.host.getActivity().getLayoutInflater().inflate( R.layout.tpl_page_shop,
                                                                    null, false);
        this.host.getLoader().showView(view, null);

        this.history = new UrlHistory(AppConfig.baseUrl);

        // The result is not checked here. The call only shows the no-connection message, and
        // loadShop runs either way.
        this.hasConnection();
        this.loadShop();
    }

    private void loadShop() {
        final WebView
                webView = (WebView) this.host.getActivity().findViewById(R.id.otView),
                webViewSec = (WebView) this.host.getActivity().findViewById(R.id.otViewSec);

        host.setWebViews(webView, webViewSec );

        // Shape: base + "?_app_instance=<demoSuffix>&p=setlang&lang=<language code, e.g.
        // ru>&authLogin=<encoded>&authPass=<encoded>". onPageFinished builds the same string to
        // recognise the home page, so the two must stay identical.
        String shopUrl = AppConfig.baseUrl +
                "?_app_instance="+AppConfig.demoSuffix+"&p=setlang&lang=" + Locale.getDefault().getLanguage() +
                "&authLogin=" + LoginPage.encodeParam(this.authLogin) +
                "&authPass=" + LoginPage.encodeParam(this.authPass);

        if (AppConfig.demoMode) {
            Button resetButt = (Button) this.host.getActivity().findViewById(R.id.debug);
            resetButt.setVisibility(View.VISIBLE);
            // In demo mode the debug button forces a reload of the inactive view through a
            // javascript: URL.
            resetButt.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.getInactiveWebView().loadUrl("javascript:window.location.reload( true )");
                }
            });
        }
        // Both views are set up before the first load, so whichever one the host later makes
        // active already has the client and scale.
        this.configureWebView( host.getWebFirst() );
        this.configureWebView( host.getWebSecond() );
        host.getActiveWebView().loadUrl(shopUrl);
    }

    private void configureWebView( WebView webView ) {
        // Configure WebView
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setNeedInitialFocus(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        // A new client per view, so pending, loaded, errorSeen and backNav are kept separately for
        // each WebView.
        webView.setWebViewClient(new WebViewClient() {
            // number of page loads still in progress
            private int pending = 0;
            // backNav is set when the last navigation was a history pop, so the page it reaches is
            // not pushed onto history again.
            private Boolean loaded = false, errorSeen = false, backNav = false;

            @Override
            public void onLoadResource(WebView view, String url) {
                // Called for every subresource. The page reports its state by requesting URLs with
                // these markers, and one error-marked request is enough to fail the load.
                if (url.contains("_ERROR_NOTIFY_::")) {
                    errorSeen = true;
                    errorNotice = url;
                }
                if (url.contains("_APPACTIONS_::Loaded")) {
                    loaded = true;
                }
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                // Work runs only when the counter drops to zero. Trace for a click:
                // shouldOverrideUrlLoading raises it from 0 to 1, onPageStarted sets it to 1, and
                // onPageFinished takes it to 0. The first loadUrl skips the click step, but still
                // goes 1 then 0.
                if ( --pending == 0 ) {
                    unblockTouch();
                    host.getLoader().hidePreLoader();
                    if( !errorSeen && loaded ) {
                        if( hasConnection() ) {
                            host.toggleWebViews();
                            String shopUrl = AppConfig.baseUrl +
                                    "?_app_instance="+AppConfig.demoSuffix+"&p=setlang&lang=" + Locale.getDefault().getLanguage() +
                                    "&authLogin=" + LoginPage.encodeParam(authLogin) +
                                    "&authPass=" + LoginPage.encodeParam(authPass);

                            // Home means an exact match with the built start URL or the bare base
                            // URL. Any other URL counts as a shop page.
                            if ( shopUrl.equals( url ) || AppConfig.baseUrl.equals( url )) {
                                host.setPage("home");
                            }
                            else {
                                host.setPage("viewShop");
                                // Pages reached by going back, and any URL containing "userorder",
                                // are left out of history.
                                if ( !backNav && !url.contains("userorder")) history.push(url);
                            }
                        }
                        else {
                            host.getLoader().hidePreLoader();
                        }
                    }
                    else {
                        // No loaded marker means the server gave an empty response. If the failing
                        // page was the base URL, the stored user record is kept but marked
                        // isAutoLogin false, LoginPage is scheduled, and the return skips the
                        // errorNotice branches. Other URLs fall through to them.
                        if( !loaded ) {
                            host.getLoader().showError(host.getContext().getResources().getString(R.string.error_empty_response));
                            if (url.equals(AppConfig.baseUrl))
                            {
                                try {
                                    if (host.getFileStore().exists("activeOTUser")) {
                                        JSONObject oUserData = new JSONObject(host.getFileStore().read("activeOTUser"));
                                        oUserData.put("isAutoLogin", false);
                                        host.getFileStore().write("activeOTUser", oUserData.toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                scheduleRelaunch();
                                return;
                            }
                        }
                        // Checks run by substring in this order and the first match wins.
                        // ChangeAccount opens LoginPage at once. The other known codes show a
                        // message and schedule a relaunch.
                        if( errorNotice != null ) {
                            if( errorNotice.contains("ChangeAccount") ) {
                                host.getFileStore().delete("activeOTUser");
                                new LoginPage(host, false);

                            }
                            else if( errorNotice.contains("UnknownApp") || errorNotice.contains("APP_UNPAYED")) {
                                host.getLoader().showError(host.getContext().getResources().getString(R.string.error_unknown_unpayed));
                                scheduleRelaunch();
                            }
                            else if( errorNotice.contains("IncorrectAuth") ) {
                                host.getLoader().showError(host.getContext().getResources().getString(R.string.error_IncorrectAuth));
                                host.getFileStore().delete("activeOTUser");
                                scheduleRelaunch();
                            }
                            else if( errorNotice.contains("SessionLost") ) {
                                host.getLoader().showError(host.getContext().getResources().getString(R.string.error_SessionLost));
                                scheduleRelaunch();
                            }
                            else {
                                // Takes the text after the first "::" and URL-decodes it as UTF-8.
                                // For example, a notice ending "_ERROR_NOTIFY_::Out%20of%20stock"
                                // shows "Out of stock". A relaunch follows only when the failing
                                // page was the base URL.
                                String msg = errorNotice.substring(errorNotice.indexOf("::") + 2);
                                try {
                                    host.getLoader().showError(URLDecoder.decode(msg, "UTF-8"));
                                }
                                catch (Exception ex) {
                                    host.getLoader().showError(ex.getMessage());
                                }
                                if ( url.equals( AppConfig.baseUrl ) ) {
                                    scheduleRelaunch();
                                }
                            }
                        }
                        else {
                            host.getLoader().showError(host.getContext().getResources().getString(R.string.error_empty_response));
                        }
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String s, Bitmap bitmap) {
                // Resets the per-load flags and the shared notice. pending is set to 1 rather than
                // increased, so extra starts do not pile up.
                pending = 1;
                loaded = false;
                errorSeen = false;
                errorNotice = null;
                host.getLoader().showPreLoader();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Returning true stops the WebView from loading the URL itself, because the code
                // below loads it into the active view. With no connection the result stays false.
                boolean result = false;
                if( !hasConnection() ) {
                    host.getLoader().hidePreLoader();
                }
                else if( url.contains("_APPPAY_") ) {
                    // The target is everything after the first "::", opened in an outside app
                    // through ACTION_VIEW.
                    String actionUrl = url.substring( url.indexOf("::")+2 );
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(actionUrl) );
                    host.getActivity().startActivity(intent);
                }
                else {
                    if ( url.contains("_APPACTIONS_::HistoryBack") ) {
                        // history.pop supplies the URL. backNav stops that page from being pushed
                        // again when it finishes.
                        host.getActiveWebView().loadUrl(history.pop());
                        backNav = true;
                    }
                    else {
                        if( url.contains("_APPACTIONS_::AUTHREGISTER") ) {
                            new LoginPage(host, true);

                            // Returns before pending and blockTouch, so touches stay enabled while
                            // the login page takes over.
                            return true;
                        }
                        host.getActiveWebView().loadUrl(url);
                        backNav = false;
                    }
                    // Touches on both views stay blocked until onPageFinished brings pending back
                    // to zero and calls unblockTouch.
                    pending++;
                    loaded = false;
                    errorSeen = false;
                    blockTouch();

                    result = true;
                }
                return result ;
            }

        });
        webView.setWebChromeClient(new WebChromeClient());

        // Initial scale depends on screen width in pixels: above 800 it is 170, 701–800 it is 120,
        // otherwise 70. For example, a 720 px screen gets 120.
        if ( this.host.getScreen().getPixelWidth() > 800 ) {
            webView.setInitialScale(170);
        }
        else if ( this.host.getScreen().getPixelWidth() > 700 ) {
            webView.setInitialScale(120);
        }
        else {
            webView.setInitialScale(70);
        }
        webView.setOnFocusChangeListener( new ZoomFocusListener(0.7f));
    }

    /**
     * Returns the host's network check, and shows the no-connection error as a side effect when it
     * fails.
     */
    private boolean hasConnection() {
        boolean success = true;
        if( !this.host.isNetworkAvailable() ) {
            success = false;
            this.host.getLoader().showError(this.host.getContext().getResources().getString(R.string.error_no_connection));
        }
        return success;
    }

    /**
     * Opens a fresh LoginPage after MainActivity.loadTimeout milliseconds. The one-second ticks do
     * nothing.
     */
    private void scheduleRelaunch() {
        new CountDownTimer(MainActivity.loadTimeout, 1000) {
            @Override
            public void onTick(long l) { }

            @Override
            public void onFinish() { new LoginPage(host, false); }
        }.start();
    }

    /**
     * A listener that returns true uses up every touch, so neither view reacts. Each call replaces
     * the listener already set.
     */
    private void blockTouch() {
        host.getWebFirst().setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        host.getWebSecond().setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
    /**
     * Returning false passes touches on to the WebView's own handling, which undoes blockTouch.
     */
    private void unblockTouch() {
        host.getWebFirst().setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        host.getWebSecond().setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * On focus gain it writes scale into a private default-scale field, trying three places in
     * turn: the WebView itself, its zoom manager, then the zoom manager behind its provider. A
     * failure only prints a stack trace.
     */
    public class ZoomFocusListener implements View.OnFocusChangeListener{
        protected float scale;
        public ZoomFocusListener(float scale){
            this.scale = scale;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Losing focus leaves the zoom unchanged.
            if (!hasFocus) return;

            try {
                Field zoom = WebView.class.getDeclaredField("mDefaultScale");
                zoom.setAccessible(true);
                zoom.setFloat(v, this.scale);

            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                // fall back to the default scale held by the zoom manager


                try {
                    // Second try: mDefaultScale held on the WebView's mZoomManager object.
                    Field zoomManagerField = WebView.class.getDeclaredField("mZoomManager");
                    zoomManagerField.setAccessible(true);
                    Object zoomManager = zoomManagerField.get(v);
                    Field zoom = zoomManagerField.getType().getDeclaredField("mDefaultScale");
                    zoom.setAccessible(true);
                    zoom.setFloat(zoomManager, this.scale);
                } catch (SecurityException e2) {
                    e2.printStackTrace();
                } catch (IllegalArgumentException e2) {
                    e2.printStackTrace();
                } catch (IllegalAccessException e2) {
                    e2.printStackTrace();
                } catch (NoSuchFieldException e2) {
                    // fall back to the zoom manager behind the WebView provider

                    try {
                        // Third try: reach the zoom manager through mProvider. Any exception ends
                        // the attempt quietly.
                        Field providerField = WebView.class.getDeclaredField("mProvider");
                        providerField.setAccessible(true);
                        Object mProvider = providerField.get(v);

                        Field zoomManagerField = mProvider.getClass().getDeclaredField("mZoomManager");
                        zoomManagerField.setAccessible(true);
                        Object zoomManager = zoomManagerField.get(mProvider);
                        Field zoom = zoomManagerField.getType().getDeclaredField("mDefaultScale");
                        zoom.setAccessible(true);
                        zoom.setFloat(zoomManager, this.scale);

                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            }
        }

    }
}
