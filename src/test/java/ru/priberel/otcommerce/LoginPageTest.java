/*
 * Drives MainActivity's login screens end to end: each test starts the activity against the
 * backend from AppTest, clicks and types into its forms, and checks which form shows, what the
 * error banner says and which URL the app loaded into a WebView. Form requests go to the service
 * WebView. Nothing loads under Robolectric, so the test replays that view's page with load() and
 * passes marker strings as loaded resources to choose the server's answer. A successful login
 * shows up as a shop URL in otViewSec that ends with the encoded authLogin and authPass.
 */
package ru.priberel.otcommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nonamedev.otcommerce.R;
import ru.priberel.otcommerce.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest extends AppTest {

    /**
     * Builds the URL the app is expected to load into the service view for a request; _app_demo
     * matches the demoSuffix set in AppTest.startBackend, so it holds only while a test keeps that
     * suffix.
     */
    private String request(String query) {
        return AppConfig.baseUrl + "?_app_instance=_app_demo&p=" + query;
    }

    /**
     * Opens the registration form through the first question's No button and submits it. The
     * request is left pending in the service view, so the caller must play that view's load to
     * finish it.
     */
    private void register(String mail, String password) {
        start();
        waitFor(() -> shown(R.id.no_accounts));
        click(R.id.noBtn);
        type(R.id.loginReg, mail);
        type(R.id.passwordReg, password);
        click(R.id.registerationBtn);
    }

    @Test
    public void guestAppOpensTheShop() {
        // The backend flags _app_guest as isNoAuth, so the app skips the forms and opens the shop
        // with empty credentials.
        AppConfig.demoSuffix = "_app_guest";
        start();
        waitFor(() -> lastUrl(R.id.otViewSec) != null);
        assertTrue(lastUrl(R.id.otViewSec).endsWith("&authLogin=&authPass="));
    }

    @Test
    public void configErrorShowsItsMessage() {
        // The backend answers an unknown key with a status error JSON, and the banner shows its
        // message unchanged.
        AppConfig.demoSuffix = "_no_such_app";
        start();
        waitFor(() -> error() != null);
        assertEquals("Unknown app key: _no_such_app", error());
    }

    @Test
    public void silentBackendShowsEmptyResponse() {
        // With the server stopped, the config request gets no body, which the app reports as an
        // empty response.
        backend.stop();
        start();
        waitFor(() -> error() != null);
        assertEquals(string(R.string.error_empty_response), error());
    }

    @Test
    public void offlineStartRetriesAfterRequestTimeout() {
        setOnline(false);
        start();
        // Offline at start, the error is already shown before any waitFor, and the first question
        // is not asked yet.
        assertEquals(string(R.string.error_no_connection), error());
        assertFalse(shown(R.id.no_accounts));
        setOnline(true);
        // Advancing the main looper's clock by requestTimeout fires the retry; the config answer
        // then arrives from a real thread, hence waitFor.
        idleFor(MainActivity.requestTimeout);
        waitFor(() -> shown(R.id.no_accounts));
    }

    @Test
    public void buttonsSwitchTheForms() {
        start();
        waitFor(() -> shown(R.id.no_accounts));
        // Each pair is a button to click and the one form that must be visible afterwards. Order
        // matters because each click starts from the previous step's form: backBtnCode, for
        // example, returns from the code form to recoveryFrom, not to login.
        int[][] steps = {
            {R.id.noBtn, R.id.registerFrom}, {R.id.backBtn, R.id.loginForm},
            {R.id.registerBtn, R.id.registerFrom}, {R.id.backBtn, R.id.loginForm},
            {R.id.forgotBtn, R.id.recoveryFrom}, {R.id.has_code, R.id.recoveryCodeFrom},
            {R.id.backBtnCode, R.id.recoveryFrom}, {R.id.backBtnRec, R.id.loginForm},
            {R.id.activateUSerBtn, R.id.activateFrom}, {R.id.backBtnACode, R.id.loginForm},
        };
        int[] forms = {R.id.loginForm, R.id.no_accounts, R.id.registerFrom, R.id.recoveryFrom, R.id.recoveryCodeFrom, R.id.activateFrom};
        for (int[] step : steps) {
            click(step[0]);
            // Every form is checked on each step, so a form left visible next to the target also
            // fails.
            for (int form : forms) assertEquals(form == step[1], shown(form));
        }
    }

    @Test
    public void logInSavesTheUserWhoFillsTheFormNextTime() {
        logIn("ann@shop.test", "pw1", false);
        // The @ in the login is percent-encoded as %40 in the shop URL.
        assertTrue(lastUrl(R.id.otViewSec).endsWith("&authLogin=ann%40shop.test&authPass=pw1"));

        // The second start sees what the first run saved: without remember the form is filled but
        // the shop is not opened, so otViewSec is not in the layout.
        start();
        waitFor(() -> shown(R.id.loginForm));
        assertEquals("ann@shop.test", text(R.id.loginName));
        assertEquals("pw1", text(R.id.password));
        assertNull(web(R.id.otViewSec));
    }

    @Test
    public void rememberedUserGoesStraightToTheShop() {
        // With isRemember checked, the next start skips the forms and loads the shop with the
        // saved credentials.
        logIn("ann@shop.test", "pw1", true);
        start();
        waitFor(() -> lastUrl(R.id.otViewSec) != null);
        assertTrue(lastUrl(R.id.otViewSec).endsWith("&authLogin=ann%40shop.test&authPass=pw1"));
    }

    @Test
    public void registerLogsIn() {
        register("bob@shop.test", "p&w");
        // The password p&w is sent as p%26w, so a raw & cannot split the query.
        assertEquals(request("register&userMail=bob%40shop.test&password=p%26w"), lastUrl(R.id.service));
        // A service page that finishes with no marker resource counts as success and logs the new
        // user in.
        load(R.id.service, lastUrl(R.id.service));
        assertTrue(lastUrl(R.id.otViewSec).endsWith("&authLogin=bob%40shop.test&authPass=p%26w"));
    }

    @Test
    public void registerNeedingConfirmationActivatesWithACode() {
        register("bob@shop.test", "pw");
        // The NEED_CONFIRM_EMAIL resource turns the register answer into a request for an
        // activation code.
        load(R.id.service, lastUrl(R.id.service), "NEED_CONFIRM_EMAIL");
        assertTrue(shown(R.id.activateFrom));

        type(R.id.activateCode, "12 34");
        click(R.id.activateCodeBtn);
        // The space in the code is encoded as + in the query.
        assertEquals(request("register&activation=12+34"), lastUrl(R.id.service));
        load(R.id.service, lastUrl(R.id.service));
        assertTrue(lastUrl(R.id.otViewSec).endsWith("&authLogin=bob%40shop.test&authPass=pw"));
    }

    @Test
    public void recoveryByMailThenCodeReturnsToLogIn() {
        startAtLoginForm();
        click(R.id.forgotBtn);
        type(R.id.loginRec, "ann@shop.test");
        click(R.id.recoveryBtn);
        // recovery=1 asks for a code by mail; the code form appears only once this page finishes.
        assertEquals(request("recovery&userMail=ann%40shop.test&recovery=1"), lastUrl(R.id.service));
        load(R.id.service, lastUrl(R.id.service));
        assertTrue(shown(R.id.recoveryCodeFrom));

        type(R.id.recoveryCode, "777");
        type(R.id.newPassword, "new pw");
        click(R.id.recoveryCodeBtn);
        // complete=1 marks the second step; once its page loads, the app goes back to the login
        // form.
        assertEquals(request("recovery&code=777&newPassword=new+pw&complete=1"), lastUrl(R.id.service));
        load(R.id.service, lastUrl(R.id.service));
        assertTrue(shown(R.id.loginForm));
    }

    @Test
    public void registerErrorsShowTheirTextAndFreeTheForm() {
        register("bob@shop.test", "pw");
        // The back click during the pending request must be ignored, so the form stays; the error
        // load afterwards frees it.
        click(R.id.backBtn);
        assertTrue("busy while the request runs", shown(R.id.registerFrom));
        // The text after _ERROR_NOTIFY_:: is URL-decoded for the banner: %20 becomes a space and
        // %3A a colon.
        load(R.id.service, lastUrl(R.id.service), "_ERROR_NOTIFY_::User%20exists%3A%20bob");
        assertEquals("User exists: bob", error());
        assertTrue(shown(R.id.registerFrom));

        // Offline, a resubmit fails at once with the no-connection error and leaves the form
        // usable, as the back click after it shows.
        setOnline(false);
        click(R.id.registerationBtn);
        assertEquals(string(R.string.error_no_connection), error());
        click(R.id.backBtn);
        assertTrue(shown(R.id.loginForm));
    }

    @Test
    public void activationAndRecoveryErrorsShowTheirText() {
        // Each row lists the clicks that open a form and submit it, then the form that must stay
        // shown after an error; the third row needs an extra has_code click to reach the code
        // form.
        int[][] flows = {
            {R.id.activateUSerBtn, R.id.activateCodeBtn, R.id.activateFrom},
            {R.id.forgotBtn, R.id.recoveryBtn, R.id.recoveryFrom},
            {R.id.forgotBtn, R.id.has_code, R.id.recoveryCodeBtn, R.id.recoveryCodeFrom},
        };
        startAtLoginForm();
        for (int[] flow : flows) {
            for (int i = 0; i < flow.length - 1; i++) click(flow[i]);
            load(R.id.service, lastUrl(R.id.service), "_ERROR_NOTIFY_::Wrong%20code");
            assertEquals("Wrong code", error());
            assertTrue(shown(flow[flow.length - 1]));
            // The same back button is clicked after every row, whichever form is shown, before the
            // next row starts from its first button.
            click(R.id.backBtnACode);
        }
    }
}
