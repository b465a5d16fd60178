/*
 * End-to-end login tests against the GoServer that ServerSupport starts on a free port before each
 * test. Each test seeds preferences or the network state and launches GoActivity. It then drives
 * the login page's JavaScript bridge or the web view's clients directly, as page script or WebView
 * itself would. Background network work is awaited with waitUntil before the test checks the shown
 * fragment, the sessionid cookie, the stored is_login flag and the server's token registrations.
 * eipStatus asks the server for a page with the web view's cookie, so 200 shows the app's session
 * is accepted and 302 marks its absence.
 */
package com.dravenex.apps.goproject;

import static com.dravenex.apps.goproject.GoTestSupport.app;
import static com.dravenex.apps.goproject.GoTestSupport.fullUrl;
import static com.dravenex.apps.goproject.GoTestSupport.launch;
import static com.dravenex.apps.goproject.GoTestSupport.saveLogin;
import static com.dravenex.apps.goproject.GoTestSupport.shown;
import static com.dravenex.apps.goproject.GoTestSupport.signIn;
import static com.dravenex.apps.goproject.GoTestSupport.waitUntil;
import static com.dravenex.apps.goproject.GoTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.dravenex.apps.goproject.activity.GoActivity;
import com.dravenex.apps.goproject.fragment.LoginFragment;
import com.dravenex.apps.goproject.fragment.WebFragment;
import com.dravenex.apps.goproject.plugin.Preference;
import com.dravenex.apps.goproject.service.HttpConnectionRequest;
import com.dravenex.apps.goproject.view.StatefulLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerSupport {
    /**
     * Splits CookieManager's cookie header for the URL on "; " and returns the value after
     * "sessionid=", so "a=1; sessionid=xyz" gives "xyz". It returns null when no entry starts with
     * that name; an empty string means the cookie is present with no value, as in the offline
     * test.
     */
    private static String sessionCookie(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        for (String cookie : cookies.split("; ")) {
            if (cookie.startsWith("sessionid=")) {
                return cookie.substring("sessionid=".length());
            }
        }
        return null;
    }

    /** The EIP page as the web view would ask for it, with the cookie set for it. */
    private int eipStatus(String url) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Redirects are not followed so a refused session shows as the server's own 3xx code;
        // following it would report the status of the page redirected to.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        return connection.getResponseCode();
    }

    private WebFragment savedLoginEip() throws Exception {
        // The account the test server accepts with this password.
        return savedLoginEip("demo", "demo123");
    }

    private WebFragment savedLoginEip(String username, String password) throws Exception {
        // Signs in over HTTP first so the saved certification is one the server honours, then
        // stores it as the login page would. The app is expected to leave the login page for a
        // WebFragment by itself, off the main thread, hence the wait.
        saveLogin(server, username, signIn(server, username, password).getString("certification"));
        GoActivity activity = launch().get();
        waitUntil(() -> shown(activity) instanceof WebFragment);
        return (WebFragment) shown(activity);
    }

    @Test
    public void pageHandOverOpensEipWithSessionAndRegistersToken() throws Exception {
        // Stored before launch so the DEVICE_READY reply carries them and the post-login
        // registration uses token-1; the apostrophe checks the name passes unchanged into a
        // double-quoted script string.
        new Preference(app()).putString("go_token", "token-1");
        new Preference(app()).putString("go_username", "o'neil");
        GoActivity activity = launch().get();
        WebView loginView = webView(shown(activity));
        // The object the login fragment added to its web view under "goprojectplus"; each call
        // below is one the login page's script would make.
        LoginFragment.WebJavaScriptInterface page =
                (LoginFragment.WebJavaScriptInterface) shadowOf(loginView).getJavascriptInterface("goprojectplus");

        // SET_VAR values go first so the script evaluated in answer to DEVICE_READY already
        // includes them.
        page.postMessage("{\"event\":\"SET_VAR\",\"dataName\":\"go_locale\",\"dataValue\":\"en\"}");
        page.postMessage("{\"event\":\"SET_VAR\",\"dataName\":\"go_language\",\"dataValue\":\"English\"}");
        page.postMessage("{\"event\":\"DEVICE_READY\"}");
        // That answer is evaluated asynchronously, so wait for any evaluated script before reading
        // it.
        waitUntil(() -> shadowOf(loginView).getLastEvaluatedJavascript() != null);
        String ready = shadowOf(loginView).getLastEvaluatedJavascript();
        assertTrue(ready.contains("Device.data[GoConfig.NAME_UUID]=\"" + GoTestSupport.DEVICE_ID + "\";"));
        assertTrue(ready.contains("Device.data[GoConfig.NAME_GO_USERNAME]=\"o'neil\";"));
        assertTrue(ready.contains("Device.data[GoConfig.NAME_GO_LOCALE]=\"en\";"));
        assertTrue(ready.contains("Device.data[GoConfig.NAME_GO_LANGUAGE]=\"English\";"));

        // A real sign-in, so certification, sessionid and expire are values the server will
        // accept.
        JSONObject reply = signIn(server, "demo", "demo123");
        String full = fullUrl(server);
        page.setVar("full_server_url", full);
        page.setVar("display_server_url", "127.0.0.1:" + server.port());
        page.setVar("go_username", "demo");
        page.setVar("go_certification", reply.getString("certification"));
        // Set before LOGIN_SUCCESS so the cookie exists when the EIP page loads.
        page.setSessionId(reply.getString("sessionid"), reply.getString("expire"));
        page.postMessage("{\"event\":\"LOGIN_SUCCESS\"}");
        // Token registration is a separate request that may finish after the fragment switch, so
        // both are awaited.
        waitUntil(() -> shown(activity) instanceof WebFragment && server.registrations.containsKey("token-1"));

        String start = full + "/mobile/index.php";
        assertEquals(start, shadowOf(webView(shown(activity))).getLastLoadedUrl());
        assertEquals(reply.getString("sessionid"), sessionCookie(start));
        // 200 shows the server accepts the cookie the app set for the start page.
        assertEquals(200, eipStatus(start));
        assertEquals(reply.getString("sessionid"), server.registrations.get("token-1").getString("sessionid"));
        assertTrue(new Preference(app()).getBoolean("is_login"));
    }

    @Test
    public void savedLoginOpensEipWithNewSession() throws Exception {
        // A non-ASCII username checks that the saved-login sign-in sends it in a form the server
        // matches.
        WebFragment eip = savedLoginEip("zo\u00eb", "zoe123");
        String start = fullUrl(server) + "/mobile/index.php";
        assertEquals(start, shadowOf(webView(eip)).getLastLoadedUrl());
        assertEquals(200, eipStatus(start));
    }

    @Test
    public void savedLoginRefusedShowsServerMessageAndLoginPage() throws Exception {
        // A certification the server refuses: expects the server's message shown as is, the login
        // page, and is_login cleared.
        saveLogin(server, "demo", "not-a-certification");
        GoActivity activity = launch().get();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your saved login is no longer valid.", shadowOf(dialog).getMessage().toString());
        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(new Preference(app()).getBoolean("is_login"));
    }

    @Test
    public void savedLoginWithoutAnswerShowsLoggedOut() throws Exception {
        saveLogin(server, "demo", "certification");
        // Stopping the server before launch leaves the saved-login request unanswered; the app is
        // expected to show its own you_had_been_logout text, not a server message.
        server.stop();
        launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(app().getString(R.string.you_had_been_logout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void savedLoginOfflineOpensEipWithoutSession() throws Exception {
        saveLogin(server, "demo", "certification");
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reports the device offline; EIP is then expected to open at once
        // without signing in, so no wait is needed, the session cookie stays empty and the server
        // answers 302.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GoActivity activity = launch().get();

        assertTrue(shown(activity) instanceof WebFragment);
        String start = fullUrl(server) + "/mobile/index.php";
        assertEquals(start, shadowOf(webView(shown(activity))).getLastLoadedUrl());
        assertEquals("", sessionCookie(start));
        assertEquals(302, eipStatus(start));
    }

    @Test
    public void serverLoginPageSignsInAgain() throws Exception {
        WebFragment eip = savedLoginEip();
        GoActivity activity = (GoActivity) eip.getActivity();
        String start = fullUrl(server) + "/mobile/index.php";
        String session = sessionCookie(start);

        WebView view = webView(eip);
        // True means the app takes over navigation to the server's login page; it is expected to
        // sign in again with the saved login and show a new WebFragment, so the wait is for a
        // fragment other than eip, and the session must change.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, fullUrl(server) + "/login.php"));
        waitUntil(() -> shown(activity) instanceof WebFragment && shown(activity) != eip);

        assertNotEquals(session, sessionCookie(start));
        assertEquals(200, eipStatus(start));
    }

    @Test
    public void serverLogoutUnregistersAndShowsLoginPage() throws Exception {
        WebFragment eip = savedLoginEip();
        GoActivity activity = (GoActivity) eip.getActivity();
        // token-2 is registered directly with the current session so the logout can be seen
        // removing it.
        new Preference(app()).putString("go_token", "token-2");
        HttpConnectionRequest register = new HttpConnectionRequest(fullUrl(server) + "/api/go/register");
        register.sendPost(new JSONObject().put("token", "token-2").put("sessionid", sessionCookie(fullUrl(server) + "/mobile/index.php")));
        assertTrue(server.registrations.containsKey("token-2"));

        WebView view = webView(eip);
        // Intercepting the logout page should unregister the stored token, then show the login
        // page with is_login cleared.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, fullUrl(server) + "/logout.php"));
        waitUntil(() -> !server.registrations.containsKey("token-2"));

        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(new Preference(app()).getBoolean("is_login"));
    }

    @Test
    public void backClosesPopupFirst() throws Exception {
        WebFragment eip = savedLoginEip();
        GoActivity activity = (GoActivity) eip.getActivity();
        WebView view = webView(eip);
        Message popupMessage = new Handler(Looper.getMainLooper()).obtainMessage();
        // WebView passes a WebViewTransport in the message for a new window; the app's chrome
        // client is expected to put a new WebView in it and attach it to the layout.
        popupMessage.obj = view.new WebViewTransport();
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, popupMessage));
        WebView popup = ((WebView.WebViewTransport) popupMessage.obj).getWebView();
        assertTrue(popup.getParent() != null);

        // The first back removes the popup without finishing; only the second back finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(popup.getParent() == null);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesOpenOtherAppsShowDialogsAndTheEmptyState() throws Exception {
        GoActivity activity = launch().get();
        // Drops the splash start from launch so each getNextStartedActivity below yields the
        // intent from one link.
        shadowOf(activity).clearNextStartedActivities();
        WebView view = webView(shown(activity));

        // mailto links become ACTION_SENDTO with the subject query parameter as EXTRA_SUBJECT; tel
        // links become ACTION_DIAL and other https links ACTION_VIEW.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:help@example.com?subject=Hi"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/help"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // An array so the lambda can write the answer; the positive button must confirm the
        // JsResult.
        final boolean[] confirmed = {false};
        JsResult result = new JsResult(answer -> confirmed[0] = answer.getResult());
        assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, "file:///android_asset/login.html", "Wrong user name or password.", result));
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong user name or password.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> confirmed[0]);

        // A load error is expected to switch the fragment's StatefulLayout to EMPTY, possibly
        // through a posted step, hence the wait.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", "file:///android_asset/login.html");
        waitUntil(() -> ((StatefulLayout) shown(activity).getView()).getState() == StatefulLayout.State.EMPTY);
        shadowOf(view).getWebViewClient().onPageStarted(view, "file:///android_asset/login.html", null);
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/login.html");
        // A new page start and finish bring back CONTENT; idleFor advances the looper's clock by
        // one second so delayed posts also run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(StatefulLayout.State.CONTENT, ((StatefulLayout) shown(activity).getView()).getState());
    }
}
