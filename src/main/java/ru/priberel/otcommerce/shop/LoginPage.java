/*
 * Builds the account screen and moves the user between its login, no-account, registration,
 * password recovery, recovery code and activation panels, which all live in one inflated layout
 * and are switched by showForm. At startup it either fetches a JSON config on a background thread
 * or goes straight to the login panel, and with no network it retries on a timer. Registration,
 * recovery and activation are sent by loading a URL into the R.id.service WebView, and the result
 * is judged from marker strings in the resource URLs that page loads. The busy, hasError,
 * needsActivation and errorMessage fields are shared between the click listeners, which set them
 * before a request, and the WebViewClient callbacks, which set and read them afterwards. Typed
 * credentials are saved as JSON under "activeOTUser", and showForm reads them back to fill the
 * login fields and possibly create a ShopPage.
 */
package ru.priberel.otcommerce.shop;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import ru.priberel.otcommerce.MainActivity;
import ru.priberel.otcommerce.core.AppState;
import ru.priberel.otcommerce.config.AppConfig;
import ru.nonamedev.otcommerce.R;

/**
 * One instance drives the whole layout for as long as it is shown; every listener, WebViewClient
 * and task it creates is an inner class that reads and writes the fields below directly.
 */
public class LoginPage {
    private AppState host;
    /**
     * Reset to false by each request method before loading, set by the active WebViewClient when a
     * resource URL holds the error marker, and read in onPageFinished to choose between the
     * success panel and an error.
     */
    private Boolean hasError = false;

    /**
     * Gate for all click handlers: while true, every listener in bindButtons ignores the tap. The
     * submit buttons set it, and the request callbacks or the no-network branches clear it.
     */
    private Boolean busy = false;
    /**
     * When true, startup skips the config fetch and goes directly to showLoginOrEmpty.
     */
    private Boolean autoLogin = false;
    /**
     * Only used by register: set when the registration page loads a resource URL containing
     * NEED_CONFIRM_EMAIL, which sends the user to the activation panel instead of the login panel.
     */
    private Boolean needsActivation = false;

    /**
     * Holds the whole resource URL that carried the error marker; onPageFinished cuts the message
     * out of it.
     */
    private String errorMessage;

    /**
     * The order matters: the layout is handed to the loader first, because bindButtons and startup
     * look their views up through the activity and need the inflated panels to be found.
     */
    public LoginPage(AppState host, Boolean autoLogin) {
        this.host = host;
        this.autoLogin = autoLogin;

        // Get inflater
        LayoutInflater inflater = host.getActivity().getLayoutInflater();

        //render template
        View content = inflater.inflate( R.layout.tpl_page_login, null, false);
        host.getLoader().showView(content, null);

        // bind events
        bindButtons();

        // start things...
        startup();

        host.setPage(null);

    }

    // Encodes a value for use in a query string
    static String encodeParam(String value) {
        // Form encoding turns spaces into '+' and reserved characters into percent escapes, e.g.
        // "a b@c" becomes "a+b%40c". If encode throws, the raw value is returned and put into the
        // URL unchanged; a null value throws inside encode and comes back as null, which
        // concatenation writes as "null".
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Looks each control up by id once and attaches a listener. Navigation controls only call
     * showForm; the submit buttons set busy, show the pre-loader and start a request whose
     * callbacks later clear busy.
     */
    private void bindButtons()
    {
        // login button
        Button loginBtn = (Button) host.getActivity().findViewById(R.id.login);
        // Saves the typed credentials, then passes them to a new ShopPage.
        loginBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    TextView login = (TextView) host.getActivity().findViewById(R.id.loginName);
                    EditText password = (EditText) host.getActivity().findViewById(R.id.password);

                    String loginVal = login.getText().toString();
                    String passwordVal = password.getText().toString();

                    CheckBox rememberCheckbox = (CheckBox) host.getActivity().findViewById(R.id.isRemember);

                    try {
                        JSONObject saveData = new JSONObject();
                        saveData.put("authLogin", loginVal);
                        saveData.put("authPass", passwordVal);

                        // The key is written only when the box is checked; when unchecked it is
                        // absent, and showForm's has() test treats that the same as false.
                        if(rememberCheckbox.isChecked()){
                            saveData.put("isAutoLogin", true);
                        }

                        // Overwrites any user saved earlier, so the last login typed here is the
                        // one showLoginOrEmpty and showForm will find.
                        host.getFileStore().write("activeOTUser", saveData.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    host.getLoader().showPreLoader();
                    // login process
                    new ShopPage(host, loginVal, passwordVal);

                    // Cleared as soon as the ShopPage constructor returns; this button waits for
                    // no callback.
                    busy = false;
                }

            }
        });

        //register button
        Button registerBtn = (Button) host.getActivity().findViewById(R.id.registerBtn);
        registerBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!busy) {
                    // Screen names must match the string tests in showForm exactly, including the
                    // "From" spelling; an unmatched name leaves all six panels hidden.
                    showForm("registerFrom", false);
                }

            }
        });

        // forgot password
        TextView forgotBtn = (TextView) host.getActivity().findViewById(R.id.forgotBtn);
        forgotBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!busy) {
                    showForm("recoveryFrom", false);
                }

            }
        });

        // activate user
        TextView activateBtn = (TextView) host.getActivity().findViewById(R.id.activateUSerBtn);
        activateBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!busy) {
                    showForm("activateForm", false);
                }

            }
        });

        // no account button
        Button noBtn = (Button) host.getActivity().findViewById(R.id.noBtn);
        noBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!busy) {
                    showForm("registerFrom", false);
                }

            }
        });

        // yes account button
        Button yesBtn = (Button) host.getActivity().findViewById(R.id.yesBtn);
        yesBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!busy) {
                    showForm("loginForm", false);
                }

            }
        });

        // back btn
        Button backBtn = (Button) host.getActivity().findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!busy) {
                    showForm("loginForm", false);
                }
            }
        });

        // register in system
        Button registerationBtn = (Button) host.getActivity().findViewById(R.id.registerationBtn);
        // busy stays true after this handler returns and is cleared only by the WebViewClient that
        // register installs, or by its no-network branch.
        registerationBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    EditText login = (EditText) host.getActivity().findViewById(R.id.loginReg);
                    EditText password = (EditText) host.getActivity().findViewById(R.id.passwordReg);

                    String loginVal = login.getText().toString();
                    String passwordVal = password.getText().toString();

                    try {
                        JSONObject saveData = new JSONObject();
                        saveData.put("authLogin", loginVal);
                        saveData.put("authPass", passwordVal);
                        // Stored as an explicit false. After a successful registration,
                        // showForm("loginForm", true) reads this file, skips the isAutoLogin
                        // branch and logs in through the autoStart branch with these same
                        // credentials.
                        saveData.put("isAutoLogin", false);

                        host.getFileStore().write("activeOTUser", saveData.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    host.getLoader().showPreLoader();
                    register(loginVal, passwordVal);
                }

            }
        });

        // Back_Button of the recovery
        Button backBtnRec = (Button) host.getActivity().findViewById(R.id.backBtnRec);
        backBtnRec.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!busy) {
                    showForm("loginForm", false);
                }
            }
        });

        // has code btn
        TextView has_code = (TextView) host.getActivity().findViewById(R.id.has_code);
        has_code.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!busy) {
                    showForm("recoveryCodeFrom", false);
                }

            }
        });

        // Recovery_Button of the recovery
        Button recoveryBtn = (Button) host.getActivity().findViewById(R.id.recoveryBtn);
        // Sends only the login field; the code the user later types on the recovery code panel
        // goes through confirmRecovery.
        recoveryBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    EditText login = (EditText) host.getActivity().findViewById(R.id.loginRec);

                    String loginVal = login.getText().toString();
                    host.getLoader().showPreLoader();
                    requestRecovery(loginVal);
                }
            }
        });

        Button backBtnCode = (Button) host.getActivity().findViewById(R.id.backBtnCode);
        backBtnCode.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!busy) {
                    showForm("recoveryFrom", false);
                }
            }
        });

        // Sends the recovery code together with the new password in one request.
        Button recoveryCodeBtn = (Button) host.getActivity().findViewById(R.id.recoveryCodeBtn);
        recoveryCodeBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!busy) {
                    busy = true;
                    EditText recCode = (EditText) host.getActivity().findViewById(R.id.recoveryCode);
                    EditText newPassword = (EditText) host.getActivity().findViewById(R.id.newPassword);

                    String code = recCode.getText().toString();
                    String newPass = newPassword.getText().toString();

                    host.getLoader().showPreLoader();
                    confirmRecovery(code, newPass);
                }
            }
        });

        Button backBtnACode = (Button) host.getActivity().findViewById(R.id.backBtnACode);
        backBtnACode.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!busy) {
                    showForm("loginForm", false);
                }
            }
        });

        // Activation needs only the code; on success openActivation shows the login panel with
        // autoStart set.
        Button activateCodeBtn = (Button) host.getActivity().findViewById(R.id.activateCodeBtn);
        activateCodeBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    EditText activateCodeEl = (EditText) host.getActivity().findViewById(R.id.activateCode);

                    String activateCode = activateCodeEl.getText().toString();
                    host.getLoader().showPreLoader();
                    openActivation(activateCode);
                }
            }
        });

    }

    /**
     * Loads the activation URL, e.g. code "ab 12" gives "&activation=ab+12". A resource URL with
     * the error marker makes onPageFinished show the decoded message; otherwise it opens the login
     * panel with autoStart true, which creates a ShopPage from the saved credentials if a saved
     * user exists.
     */
    private void openActivation(final String code) {
        this.hasError = false;

        String url = AppConfig.baseUrl + "?_app_instance=" + AppConfig.demoSuffix + "&p=register&activation=" + encodeParam(code);
        final WebView webView = (WebView) host.getActivity().findViewById(R.id.service);

        // All four request methods share the one R.id.service view, so each installs a fresh
        // client that replaces the previous one before loading.
        webView.setWebViewClient(new WebViewClient() {
            public void onLoadResource(WebView view, String url) {
                // The marker is detected on any resource the page loads, not only on the page URL
                // itself, and busy is released at once.
                if (url.contains("_ERROR_NOTIFY_::")) {
                    hasError = true;
                    errorMessage = url;
                    busy = false;
                }
            }

            public void onPageFinished(WebView view, String url) {
                host.getLoader().hidePreLoader();
                busy = false;

                if (!hasError) {
                    showForm("loginForm", true);
                } else {
                    if (errorMessage != null) {
                        // Takes everything after the first "::" and URL-decodes it, e.g. a
                        // resource URL ending in "_ERROR_NOTIFY_::Bad+code%21" yields "Bad code!".
                        // A decoding failure shows the exception's message instead.
                        String errorHtml = errorMessage.substring(errorMessage.indexOf("::") + 2);
                        try {
                            errorHtml = URLDecoder.decode(errorHtml, "UTF-8");

                            host.getLoader().showError(errorHtml);
                        } catch (Exception e) {
                            host.getLoader().showError(e.getMessage());
                        }
                    } else {
                        host.getLoader().showError(host.getContext().getResources().getString(R.string.error_empty_response));
                    }
                }
            }
        });

        // Checked after the client is installed but before loading. With no connection nothing
        // loads, so onPageFinished never runs, and busy must be cleared here or every button would
        // stay blocked.
        if (!host.isNetworkAvailable()) {
            busy = false;
            host.getLoader().showError(host.getContext().getResources().getString(R.string.error_no_connection));
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Sends login and password as query parameters. needsActivation is reset next to hasError so
     * that a flag left from an earlier attempt cannot redirect this one.
     */
    private void register(final String login, final String password)
    {
        this.needsActivation = false;
        this.hasError = false;

        String url = AppConfig.baseUrl + "?_app_instance=" + AppConfig.demoSuffix + "&p=register&userMail="+encodeParam(login)+"&password="+encodeParam(password);
        final WebView webView = (WebView)host.getActivity().findViewById(R.id.service);
        webView.setWebViewClient(new WebViewClient() {
            public void onLoadResource(WebView view, String url) {
                if(url.contains("_ERROR_NOTIFY_::")){
                    hasError = true;
                    errorMessage = url;
                    busy = false;
                }

                // Checked independently of the error marker, so one URL can set both flags.
                if(url.contains("NEED_CONFIRM_EMAIL")){
                    needsActivation = true;
                }
            }

            public void onPageFinished(WebView view, String url) {
                host.getLoader().hidePreLoader();
                busy = false;

                // Three outcomes: no flags opens the login panel with autoStart; needsActivation
                // opens the activation panel even if hasError is also set; only hasError shows the
                // decoded message.
                if(!hasError && !needsActivation){
                    showForm("loginForm", true);
                }else{
                    if(needsActivation){
                        showForm("activateForm", false);
                    }else{
                        if(errorMessage != null){
                            String errorHtml = errorMessage.substring(errorMessage.indexOf("::")+2);
                            try{
                                errorHtml = URLDecoder.decode(errorHtml, "UTF-8");

                                host.getLoader().showError(errorHtml);
                            }catch(Exception e){
                                host.getLoader().showError(e.getMessage());
                            }
                        }else{
                            host.getLoader().showError(host.getContext().getResources().getString(R.string.error_empty_response));

                        }
                    }
                }
            }
        });

        if(!host.isNetworkAvailable()) {
            busy = false;
            host.getLoader().showError(host.getContext().getResources().getString(R.string.error_no_connection));
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Hides all six panels, then shows the one named by screen. For "loginForm" it also fills the
     * fields from the saved user and may create a ShopPage. Any exception, such as unparsable
     * saved JSON or a missing authLogin key, is printed and ends the method early, so the final
     * hidePreLoader call is skipped.
     */
    private void showForm(String screen, boolean autoStart){
        try {
            RelativeLayout login = (RelativeLayout) host.getActivity().findViewById(R.id.loginForm);
            RelativeLayout noAccount = (RelativeLayout) host.getActivity().findViewById(R.id.no_accounts);
            RelativeLayout register = (RelativeLayout) host.getActivity().findViewById(R.id.registerFrom);
            RelativeLayout recovery = (RelativeLayout) host.getActivity().findViewById(R.id.recoveryFrom);
            RelativeLayout code = (RelativeLayout) host.getActivity().findViewById(R.id.recoveryCodeFrom);
            RelativeLayout activateForm = (RelativeLayout) host.getActivity().findViewById(R.id.activateFrom);

            login.setVisibility(View.GONE);
            noAccount.setVisibility(View.GONE);
            register.setVisibility(View.GONE);
            recovery.setVisibility(View.GONE);
            code.setVisibility(View.GONE);
            activateForm.setVisibility(View.GONE);

            if (screen.equals("loginForm")) {
                login.setVisibility(View.VISIBLE);

                // With no saved user, the login panel is shown and the fields keep whatever they
                // already hold.
                if (host.getFileStore().exists("activeOTUser")) {
                    JSONObject userData = new JSONObject(host.getFileStore().read("activeOTUser"));
                    // show saved user info
                    TextView loginName = (TextView) host.getActivity().findViewById(R.id.loginName);
                    loginName.setText(userData.getString("authLogin"));

                    EditText passwordField = (EditText) host.getActivity().findViewById(R.id.password);
                    passwordField.setText(userData.getString("authPass"));

                    // check for autologin
                    if(userData.has("isAutoLogin") && userData.getBoolean("isAutoLogin")){
                        host.getLoader().showPreLoader();
                        // auto login
                        new ShopPage(host, userData.getString("authLogin"), userData.getString("authPass"));
                    } else if (autoStart) {
                        // busy is set and cleared around the constructor, so taps are blocked only
                        // while it runs.
                        busy = true;
                        host.getLoader().showPreLoader();

                        new ShopPage(host, userData.getString("authLogin"), userData.getString("authPass"));
                        busy = false;
                    }
                }
            }

            if (screen.equals("no_accounts")) {
                noAccount.setVisibility(View.VISIBLE);
            }

            if (screen.equals("registerFrom")) {
                register.setVisibility(View.VISIBLE);
            }

            if (screen.equals("recoveryFrom")) {
                recovery.setVisibility(View.VISIBLE);
            }

            if (screen.equals("recoveryCodeFrom")) {
                code.setVisibility(View.VISIBLE);
            }

            if (screen.equals("activateForm")) {
                activateForm.setVisibility(View.VISIBLE);
            }

            // Reached for every screen name, matched or not, unless an exception was thrown above.
            host.getLoader().hidePreLoader();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no network it shows the error and schedules a retry that calls startup again, so it
     * keeps retrying until a connection is found. autoLogin skips the config request; otherwise
     * ConfigLoader runs with an empty argument array, since fetchConfig builds its own URL.
     */
    private void startup()
    {

        if (!host.isNetworkAvailable()) {
            host.getLoader().showError(host.getContext().getResources().getString(R.string.error_no_connection));
            scheduleStartup();
        } else {
            if (this.autoLogin) {
                showLoginOrEmpty();
            } else {
                ConfigLoader configLoader = new ConfigLoader();
                configLoader.execute(new String[0]);
            }
        }
    }

    /**
     * Uses the raw AsyncTask type: doInBackground runs fetchConfig off the UI thread, and
     * onPostExecute passes its string to handleConfig on the UI thread. onPreExecute shows the
     * pre-loader before the fetch begins.
     */
    private class ConfigLoader extends AsyncTask {
        protected String fetchConfig(String ...urls)
        {
            // Stays null if the request or body read throws; handleConfig reports null as an empty
            // response.
            String str = null;
            try 	 {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet getConfig = new HttpGet(AppConfig.baseUrl + "APPSETTINGS/?_key=" + AppConfig.demoSuffix + "&action=GetConfig");

                HttpResponse response = httpClient.execute(getConfig);
                HttpEntity entity = response.getEntity();
                str = EntityUtils.toString(entity);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return str;
        }


        protected void handleConfig(String configStr) {
            super.onPostExecute(configStr);

            try{

                host.getLoader().hidePreLoader();

                // A null body shows the empty-response message and stops here, leaving the panels
                // unchanged.
                if (configStr == null) {
                    host.getLoader().showError(host.getContext().getResources().getString(R.string.error_empty_response));
                } else {
                    JSONObject config = new JSONObject(configStr);
                    // An error status shows its message but does not end the method; the isNoAuth
                    // test below still runs. E.g. {"status":"error","message":"x"} shows "x" and
                    // then calls showLoginOrEmpty.
                    if (config.has("status")) {
                        if (config.getString("status").equals("error")) {
                            host.getLoader().hidePreLoader();
                            host.getLoader().showError(config.getString("message"));
                        }
                    }

                    // isNoAuth true skips the login panels and creates a ShopPage with empty
                    // credentials; absent or false leads to the login or no-account panel.
                    if (config.has("isNoAuth") && config.getBoolean("isNoAuth")) {
                        new ShopPage(host, "", "");
                    } else {
                        showLoginOrEmpty();
                    }
                }

            }catch(Exception e){
                // Reached when the body is not valid JSON, or when an error status has no
                // "message" key, since getString throws for a missing key.
                host.getLoader().showError("Something wrong...");
                e.printStackTrace();
            }

        }

        @Override
        protected Object doInBackground(Object[] urls) {
            // The cast succeeds because execute is only given a String array.
            return fetchConfig((String[]) urls);
        }

        @Override
        protected void onPostExecute(Object configStr) {
            handleConfig((String) configStr);
        }

        @Override
        protected void onPreExecute() {
            host.getLoader().showPreLoader();
            super.onPreExecute();
        }

    }

    /**
     * On success the recovery code panel opens, where the user enters the code and a new password;
     * a marker in any resource URL shows the decoded error instead.
     */
    private void requestRecovery(final String login)
    {
        this.hasError = false;

        String url = AppConfig.baseUrl + "?_app_instance=" + AppConfig.demoSuffix + "&p=recovery&userMail="+encodeParam(login)+"&recovery=1";
        final WebView webView = (WebView)host.getActivity().findViewById(R.id.service);
        webView.setWebViewClient(new WebViewClient() {
            public void onLoadResource(WebView view, String url) {
                if(url.contains("_ERROR_NOTIFY_::")){
                    hasError = true;
                    errorMessage = url;
                    busy = false;
                }
            }

            public void onPageFinished(WebView view, String url) {
                host.getLoader().hidePreLoader();
                busy = false;

                if(!hasError){
                    showForm("recoveryCodeFrom", false);
                }else{
                    if(errorMessage != null){
                        String errorHtml = errorMessage.substring(errorMessage.indexOf("::")+2);
                        try{
                            errorHtml = URLDecoder.decode(errorHtml, "UTF-8");

                            host.getLoader().showError(errorHtml);
                        }catch(Exception e){
                            host.getLoader().showError(e.getMessage());
                        }
                    }else{
                        host.getLoader().showError(host.getContext().getResources().getString(R.string.error_empty_response));
                    }
                }
            }
        });

        // As in the other request methods, busy must be cleared here because no page load will
        // finish.
        if(!host.isNetworkAvailable()){
            host.getLoader().showError(host.getContext().getResources().getString(R.string.error_no_connection));
            busy = false;
        }else{
            webView.loadUrl(url);
        }
    }

    /**
     * On success the login panel opens without autoStart. Its fields are refilled from the saved
     * user file, which this method does not change, so a login happens only if that file has
     * isAutoLogin set.
     */
    private void confirmRecovery(String code, String newPassword)
    {
        this.hasError = false;

        String url = AppConfig.baseUrl + "?_app_instance=" + AppConfig.demoSuffix + "&p=recovery&code=" + encodeParam(code) + "&newPassword="+encodeParam(newPassword)+"&complete=1";
        final WebView webView = (WebView)host.getActivity().findViewById(R.id.service);
        webView.setWebViewClient(new WebViewClient() {
            public void onLoadResource(WebView view, String url) {
                if(url.contains("_ERROR_NOTIFY_::")){
                    hasError = true;
                    errorMessage = url;
                    busy = false;
                }
            }

            public void onPageFinished(WebView view, String url) {
                host.getLoader().hidePreLoader();
                busy = false;

                if(!hasError){
                    showForm("loginForm", false);
                }else{
                    if(errorMessage != null){
                        String errorHtml = errorMessage.substring(errorMessage.indexOf("::")+2);
                        try{
                            errorHtml = URLDecoder.decode(errorHtml, "UTF-8");

                            host.getLoader().showError(errorHtml);
                        }catch(Exception e){
                            host.getLoader().showError(e.getMessage());
                        }
                    }else{
                        host.getLoader().showError(host.getContext().getResources().getString(R.string.error_empty_response));
                    }
                }
            }
        });

        if(!host.isNetworkAvailable()){
            host.getLoader().showError(host.getContext().getResources().getString(R.string.error_no_connection));
            busy = false;
        }else{
            webView.loadUrl(url);
        }
    }

    /**
     * The saved user file decides the first panel: with one the login panel is filled from it,
     * without one the no-account panel is shown.
     */
    private void showLoginOrEmpty(){
        if (host.getFileStore().exists("activeOTUser")) {
            showForm("loginForm", false);
        } else {
            showForm("no_accounts", false);
        }
    }

    /**
     * Only onFinish does anything; CountDownTimer counts in milliseconds, so the retry comes
     * MainActivity.requestTimeout ms later, and onTick fires every second with no effect. If the
     * network is still missing, startup schedules the next timer itself.
     */
    private void scheduleStartup(){
        new CountDownTimer(MainActivity.requestTimeout, 1000) {
            public void onTick(long millisUntilFinished){
            }
            public void onFinish() {
                startup();
            }
        }.start();
    }
}
