/*
 * Tests MainActivity's shop, where the WebViews otView and otViewSec take turns: a link followed
 * in the shown view loads in the hidden one, which is swapped in only when its page reports the
 * Loaded marker. As in the login tests, loads are replayed by hand. Marker URLs, passed as loaded
 * resources or as followed links, carry the shop's messages to the app: Loaded, error notices,
 * pay, history back and register. ScaleShadow records setInitialScale so the zoom chosen for the
 * screen width can be checked.
 */
package ru.priberel.otcommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import ru.nonamedev.otcommerce.R;
import ru.priberel.otcommerce.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShopPageTest.ScaleShadow.class)
public class ShopPageTest extends AppTest {

    /** Robolectric's WebView keeps no initial scale: this one does. */
    @Implements(WebView.class)
    public static class ScaleShadow extends ShadowWebView {
        /**
         * Last percentage passed to setInitialScale; it stays 0 if that is never called.
         */
        int scale;

        @Implementation
        protected void setInitialScale(int scaleInPercent) { scale = scaleInPercent; }
    }

    /**
     * Resource that marks a page as fully loaded; a page that finishes without it counts as an
     * empty response.
     */
    private static final String LOADED = "_APPACTIONS_::Loaded";

    /** Logs in and plays the shop's first page, which ends up shown in otViewSec. */
    private String openShop() {
        // Login leaves the shop URL in otViewSec, which stays hidden until this load with LOADED
        // swaps it in.
        logIn("ann", "pw", false);
        String shop = lastUrl(R.id.otViewSec);
        load(R.id.otViewSec, shop, LOADED);
        return shop;
    }

    /** Follows a link from the shown view; it loads in the other one. */
    private boolean follow(int shownId, String url) {
        // Returns the client's answer: true means the app took the URL over instead of letting the
        // shown view navigate.
        return shadowOf(web(shownId)).getWebViewClient().shouldOverrideUrlLoading(web(shownId), url);
    }

    private boolean touchBlocked(int id) {
        // Sends one ACTION_DOWN at 0,0; true means the listener consumed it, which the shown view
        // does while a page loads in the other one.
        return shadowOf(web(id)).getOnTouchListener().onTouch(web(id), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void shopLoadsHiddenThenSwapsAndLinksLoadInTheOtherView() {
        logIn("ann", "pw", false);
        String shop = lastUrl(R.id.otViewSec);
        // The first shop URL sets the device language and then appends the credentials.
        assertEquals(AppConfig.baseUrl + "?_app_instance=_app_demo&p=setlang&lang=" + Locale.getDefault().getLanguage()
                + "&authLogin=ann&authPass=pw", shop);
        assertFalse(shown(R.id.otViewSec));
        // 70 is the initial scale on a default-width screen; wideScreenZoomsIn checks 170 at
        // w900dp.
        assertEquals(70, ((ScaleShadow) shadowOf(web(R.id.otView))).scale);

        load(R.id.otViewSec, shop, LOADED);
        assertTrue(shown(R.id.otViewSec));
        assertFalse(shown(R.id.otView));
        assertFalse(shown(R.id.preLoader));

        String catalog = AppConfig.baseUrl + "catalog";
        // A link from otViewSec loads in otView, and otViewSec blocks touches until that load is
        // done.
        assertTrue(follow(R.id.otViewSec, catalog));
        assertEquals(catalog, lastUrl(R.id.otView));
        assertTrue(touchBlocked(R.id.otViewSec));
        load(R.id.otView, catalog, LOADED);
        assertTrue(shown(R.id.otView));
        assertFalse(shown(R.id.otViewSec));
        // Once the swap is done, the touch block is lifted.
        assertFalse(touchBlocked(R.id.otViewSec));
    }

    @Test
    @Config(qualifiers = "w900dp")
    public void wideScreenZoomsIn() {
        logIn("ann", "pw", false);
        // At w900dp the app asks for 170 percent instead of 70.
        assertEquals(170, ((ScaleShadow) shadowOf(web(R.id.otViewSec))).scale);
    }

    @Test
    public void baseUrlWithoutLoadedMarkerStopsAutoLogin() {
        logIn("ann", "pw", true);
        load(R.id.otViewSec, lastUrl(R.id.otViewSec), LOADED);
        String catalog = AppConfig.baseUrl + "catalog";
        follow(R.id.otViewSec, catalog);
        load(R.id.otView, catalog, LOADED);
        activity.onBackPressed();
        // With remember on, back from the catalog reloads the base URL. That page finishing
        // without LOADED shows the empty-response error, and after loadTimeout the app falls back
        // to the login form with the login filled in and the shop view gone.
        load(R.id.otViewSec, AppConfig.baseUrl);
        assertEquals(string(R.string.error_empty_response), error());
        idleFor(MainActivity.loadTimeout);
        waitFor(() -> shown(R.id.loginForm));
        assertEquals("ann", text(R.id.loginName));
        assertNull(web(R.id.otViewSec));
    }

    @Test
    public void shopNoticesShowTheirTextAndReturnToLogIn() {
        // The text column holds either a literal or a string resource id; the assertion below
        // tells them apart by type.
        Object[][] cases = {
            // notice (null: none, and no Loaded marker), text shown, form shown after
            // MainActivity.loadTimeout (0: the shop stays)
            {"UnknownApp", R.string.error_unknown_unpayed, R.id.loginForm},
            {"APP_UNPAYED", R.string.error_unknown_unpayed, R.id.loginForm},
            {"SessionLost", R.string.error_SessionLost, R.id.loginForm},
            {"Out%20of%20stock", "Out of stock", 0},
            {null, R.string.error_empty_response, 0},
            {"IncorrectAuth", R.string.error_IncorrectAuth, R.id.no_accounts},
        };
        for (Object[] c : cases) {
            // Each case reopens the shop from a fresh start and login, so one case's final screen
            // cannot leak into the next.
            String shop = openShop();
            // The shop URL is played in otView as if followed from otViewSec; a null notice means
            // no resources at all, not even LOADED.
            load(R.id.otView, shop, c[0] == null ? new String[0] : new String[] {"_ERROR_NOTIFY_::" + c[0]});
            assertEquals(c[1] instanceof String ? c[1] : string((Integer) c[1]), error());
            idleFor(MainActivity.loadTimeout);
            // 0 selects otViewSec, the view that was shown before the failed load.
            waitFor(() -> shown((Integer) c[2] == 0 ? R.id.otViewSec : (Integer) c[2]));
        }

        String shop = openShop();
        // ChangeAccount leads to the first question without the clock being advanced by
        // loadTimeout.
        load(R.id.otView, shop, "_ERROR_NOTIFY_::ChangeAccount");
        waitFor(() -> shown(R.id.no_accounts));
    }

    @Test
    public void anErrorPageLeavesNoStaleStateForTheNextPages() {
        // Three loads into otView in a row, each to be judged only by its own resources: a notice
        // with LOADED, a page with nothing, and a good page.
        openShop();
        String a = AppConfig.baseUrl + "a", b = AppConfig.baseUrl + "b";
        follow(R.id.otViewSec, a);
        // LOADED together with a notice still shows the notice.
        load(R.id.otView, a, LOADED, "_ERROR_NOTIFY_::Out%20of%20stock");
        assertEquals("Out of stock", error());
        follow(R.id.otViewSec, a);
        // No resources this time: the earlier LOADED must not carry over, so this is an empty
        // response.
        load(R.id.otView, a);
        assertEquals(string(R.string.error_empty_response), error());
        follow(R.id.otViewSec, a);
        load(R.id.otView, a, LOADED);
        assertTrue(shown(R.id.otView));
        // After a good swap, links go the other way, from otView into otViewSec, and the preloader
        // ends hidden.
        follow(R.id.otView, b);
        load(R.id.otViewSec, b, LOADED);
        assertTrue(shown(R.id.otViewSec));
        assertFalse(shown(R.id.preLoader));
    }

    @Test
    public void shopActionsPayGoBackAndRegister() {
        openShop();
        String pay = "https://pay.example/order?id=5";
        // A followed _APPPAY_:: link starts an ACTION_VIEW activity for the URL after the marker.
        follow(R.id.otViewSec, AppConfig.baseUrl + "_APPPAY_::" + pay);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(pay, intent.getDataString());

        String a = AppConfig.baseUrl + "a", b = AppConfig.baseUrl + "b";
        follow(R.id.otViewSec, a);
        load(R.id.otView, a, LOADED);
        follow(R.id.otView, b);
        load(R.id.otViewSec, b, LOADED);
        // The test expects a, the page before b, as otView's last loaded URL after HistoryBack.
        follow(R.id.otViewSec, AppConfig.baseUrl + "_APPACTIONS_::HistoryBack");
        assertEquals(a, lastUrl(R.id.otView));

        // AUTHREGISTER leaves the shop for the login form without any page load.
        follow(R.id.otViewSec, AppConfig.baseUrl + "_APPACTIONS_::AUTHREGISTER");
        assertTrue(shown(R.id.loginForm));
    }

    @Test
    public void backKeyLoadsBaseThenLogInThenLeaves() {
        openShop();
        String catalog = AppConfig.baseUrl + "catalog";
        follow(R.id.otViewSec, catalog);
        load(R.id.otView, catalog, LOADED);

        // The first back press from a page other than the base URL loads the base URL into
        // otViewSec.
        activity.onBackPressed();
        assertEquals(AppConfig.baseUrl, lastUrl(R.id.otViewSec));
        load(R.id.otViewSec, AppConfig.baseUrl, LOADED);
        assertTrue(shown(R.id.otViewSec));

        // Back on the base page returns to the login form and keeps the task in front.
        activity.onBackPressed();
        waitFor(() -> shown(R.id.loginForm));
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Back on the login form moves the task to the back instead of going anywhere in the app.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void demoModeDebugButtonReloadsTheShownPage() {
        // In demo mode the debug button shows and reloads the shown view through a javascript:
        // URL.
        AppConfig.demoMode = true;
        openShop();
        assertTrue(shown(R.id.debug));
        click(R.id.debug);
        assertEquals("javascript:window.location.reload( true )", lastUrl(R.id.otViewSec));
    }
}
