/*
 * A shared holder passed to each component: activity, context, file store, loader, screen info,
 * current page name and two web views. The two views act as a pair; a slot number picks which one
 * is "active", and toggleWebViews swaps both visibility and slot. setContext and setActivity
 * create their helpers as a side effect, so their order matters.
 */
package ru.priberel.otcommerce.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

public class AppState {

    private Activity activity;
    private Context context;
    private FileStore fileStore;
    private LoadingController loader;
    private ScreenInfo screen;

    public Context getContext() {
        return context;
    }

    private String page;
    private WebView webFirst;
    private WebView webSecond;
    /**
     * Starts at 2, so getActiveWebView returns webSecond until the first toggle.
     */
    private int activeSlot = 2;

    public void setActivity(Activity activity) {
        this.activity = activity;
        // ScreenInfo reads the display at once and keeps whatever context is stored now; if
        // setContext has not run yet, that context is null.
        screen = new ScreenInfo(this.activity, context);
    }

    public void setContext(Context context) {
        this.context = context;
        fileStore = new FileStore(this.context);
    }

    /**
     * Must be called before toggleWebViews or the web view getters are used; toggleWebViews
     * dereferences both views.
     */
    public void setWebViews(WebView webFirst, WebView webSecond) {
        this.webSecond = webSecond;
        this.webFirst = webFirst;
    }

    public void setPage(String v) { this.page = v;}
    public void setLoader(LoadingController loader) { this.loader = loader; }

    public Activity getActivity() {
        return activity;
    }
    public FileStore getFileStore() { return fileStore; }
    public  LoadingController getLoader() { return loader;}
    public  ScreenInfo getScreen() { return screen;}

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns false both when there is no active network (null) and when one exists but is not
        // connected.
        return netInfo != null && netInfo.isConnected();
    }

    public String getPage() { return page; }

    public WebView getWebFirst() { return this.webFirst; }
    public WebView getWebSecond() { return this.webSecond; }

    public WebView getActiveWebView() {
        return activeSlot == 1 ? webFirst : webSecond;
    }
    public WebView getInactiveWebView() {
        return activeSlot == 1 ? webSecond : webFirst;
    }

    /**
     * After a toggle, the view just shown becomes the inactive one. From slot 2, webSecond is
     * shown, slot becomes 1, and getActiveWebView returns the hidden webFirst.
     */
    public void toggleWebViews() {
        if(activeSlot == 1) {
            webSecond.setVisibility(View.GONE);
            webFirst.setVisibility(View.VISIBLE);
            activeSlot = 2;
        } else {
            webSecond.setVisibility(View.VISIBLE);
            webFirst.setVisibility(View.GONE);
            activeSlot = 1;
        }
    }
}
