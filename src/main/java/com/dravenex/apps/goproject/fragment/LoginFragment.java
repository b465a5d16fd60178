/*
 * Hosts a WebView that shows a bundled login page and bridges it to GoActivity. The page's script
 * calls a JavaScript interface named goprojectplus; postMessage parses a JSON message and hands
 * its event, name and value to threadHandler, whose runMessage dispatches each event to GoActivity
 * or, for DEVICE_READY, injects stored device data back into the page. ResourceClient follows each
 * page load, moves the StatefulLayout between progress, content and empty views, and sends web
 * links out of the view. The instance is retained across configuration changes, and the WebView's
 * history is saved and restored together with the layout state.
 */
package com.dravenex.apps.goproject.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dravenex.apps.goproject.GoConfig;
import com.dravenex.apps.goproject.R;
import com.dravenex.apps.goproject.activity.GoActivity;
import com.dravenex.apps.goproject.utility.Logcat;
import com.dravenex.apps.goproject.utility.NetworkUtility;
import com.dravenex.apps.goproject.view.GoWebView;
import com.dravenex.apps.goproject.view.StatefulLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends TaskFragment {
    private static final String TAG = "LoginFragment";
    private View mRootView;
    private GoWebView mWebView;
    private StatefulLayout mStatefulLayout;
    private String mUrl = "file:///android_asset/login.html";
    /**
     * Set by refreshData and cleared when a load finishes or fails; if it is still true when a
     * page finishes, a refresh toast is shown.
     */
    private boolean mActionBarProgress = false;
    /**
     * The current message, written by threadHandler just before it calls runMessage, which reads
     * these fields rather than taking arguments.
     */
    String messageEvent = "";
    String messageName = "";
    String messageValue = "";

    /**
     * Built with no Looper argument, so it delivers on the thread that constructs the fragment;
     * this is how postMessage, called on the JavaScript bridge's thread, reaches runMessage.
     */
    Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logcat.d("Got An Handle Message");
            if (msg.what == GoConfig.MSG_RUN_JAVASCRIPT) {
                Logcat.d("Message What: MSG_RUN_JAVASCRIPT(" + msg.what + ")");
                // msg.obj is a three-element array in the order event, name, value, as built by
                // postMessage.
                String[] message = (String[]) msg.obj;
                messageEvent = message[0];
                messageName = message[1];
                messageValue = message[2];
                runMessage();
            }
            super.handleMessage(msg);

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields, including the progress flag, across configuration
        // changes.
        setRetainInstance(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logcat.d("invoked.");
        mRootView = inflater.inflate(R.layout.fragment_login_layout, container, false);
        mWebView = mRootView.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebView.addJavascriptInterface(new WebJavaScriptInterface(getContext()), "goprojectplus");
        mWebView.setWebChromeClient(new UIClient());
        mWebView.setWebViewClient(new ResourceClient());
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation the WebView history is restored from the bundle, and the layout state
        // restored next decides whether a fresh load is needed.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }
        setupStatefulLayout(savedInstanceState);

        // A null state means nothing was restored, so the bundled page is loaded; otherwise the
        // restored view is kept as it is.
        if (mStatefulLayout.getState() == null) {
            loadData();
        }

        // Reapplies the retained flag; showActionBarProgress only stores it.
        showActionBarProgress(mActionBarProgress);
    }

    /**
     * Shows the progress view before loading mUrl; it stays until ResourceClient reports a
     * finished or failed load.
     */
    private void loadData() {
        NetworkUtility.isOnline(getActivity());
        mStatefulLayout.showProgress();
        Logcat.d("Load Data Url = " + mUrl);
        mWebView.loadUrl(mUrl);
    }

    private void setupStatefulLayout(Bundle savedInstanceState) {
        // The inflated root view is itself the StatefulLayout, so this cast depends on the root
        // element of fragment_login_layout.
        mStatefulLayout = (StatefulLayout) mRootView;

        mStatefulLayout.setOnStateChangeListener(new StatefulLayout.OnStateChangeListener() {

            @Override
            public void onStateChange(View view, StatefulLayout.State state) {
                Logcat.d(state == null ? "null" : state.toString());
            }

        });
        mStatefulLayout.restoreInstanceState(savedInstanceState);
    }

    /**
     * Reloads the page now shown, falling back to mUrl when the WebView has no URL yet (null or
     * empty), and sets the flag so onPageFinished shows the refresh toast.
     */
    public void refreshData() {
        showActionBarProgress(true);
        String currentUrl = mWebView.getUrl();
        if (currentUrl == null || currentUrl.equals("")) {
            currentUrl = mUrl;
        }
        Logcat.d("Refresh Data Url = " + currentUrl);
        mWebView.loadUrl(currentUrl);
    }

    /**
     * Only records the flag; nothing here touches the action bar.
     */
    private void showActionBarProgress(boolean mActionBarProgress) {
        this.mActionBarProgress = mActionBarProgress;

    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
        // one, which is why onResume resumes them.
        if (mWebView != null) {
            mWebView.pauseTimers();
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.resumeTimers();
            mWebView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mWebView is used without a null check here, so this relies on onCreateView having run.
        setUserVisibleHint(true);
        if (mStatefulLayout != null) {
            mStatefulLayout.saveInstanceState(outState);
        }
        mWebView.saveState(outState);
    }

    class ResourceClient extends WebViewClient {
        /**
         * Set false when a load error is reported and reset at each page start, so one failed page
         * does not hide later ones.
         */
        private boolean mSuccess = true;

        public ResourceClient() {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logcat.d("onPageStarted URL: " + url);
            mSuccess = true;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            Logcat.d("onPageFinished URL = " + url + ", goback = " + view.canGoBack());

            if (view.canGoBack()) {
                if (url.endsWith("/login.html")) {
                    // It is Login Page -> Can't go back to same page in history
                    Logcat.d("Press Back = " + url);
                    ((GoActivity) getActivity()).onBackPressed();
                }
            }


            // Posted through runTaskCallback, and it returns early when the fragment has no
            // activity or the load failed, so the empty view set by onReceivedError stays in
            // place.
            runTaskCallback(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() == null || !mSuccess) {
                        return;
                    }

                    // The content view appears 500 ms later, via showContent.
                    showContent(500);

                    if (mActionBarProgress) {
                        Toast.makeText(getActivity(), R.string.global_refresh_toast, Toast.LENGTH_SHORT).show();
                    }

                    showActionBarProgress(false);
                }

            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logcat.d("Should Override Url Loading Url = " + url);

            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                // Web pages open in the browser; this view only shows the bundled login page.
                startWebActivity(url);
                return true;
            }
            // Other schemes go to startLinkActivity; its return value tells the WebView whether
            // the link was handled, and false lets the WebView load it itself.
            return startLinkActivity(url);
        }

        /**
         * This older callback reports errors with an int code; it marks the load as failed and
         * shows the empty view, which onPageFinished then leaves alone.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logcat.d("onReceivedError errorCode = " + errorCode + " desc = " + description + " failing = " + failingUrl);

            runTaskCallback(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    mSuccess = false;
                    mStatefulLayout.showEmpty();
                    showActionBarProgress(false);
                }

            });
        }
    }

    private void showContent(long delayMillis) {
        // new Handler() binds to the calling thread's Looper; after the delay the work goes
        // through runTaskCallback and checks that the fragment still has an activity and a view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runTaskCallback(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null || mRootView == null) {
                            return;
                        }

                        Logcat.d("timer");
                        mStatefulLayout.showContent();
                    }

                });
            }
        }, delayMillis);
    }

    public class WebJavaScriptInterface {
        private static final String TAG = "WebJavaScriptInterface";
        private Context context;

        public WebJavaScriptInterface(Context context) {
            this.context = context;
        }

        /*
         * Called from the page's JavaScript; the message travels with its own values to the UI
         * thread, which hands it to runMessage().
         */
        @JavascriptInterface
        public void postMessage(String data) {
            String messageEvent = "";
            String messageName = "";
            String messageValue = "";
            // Missing keys become empty strings, and malformed JSON leaves all three empty; such a
            // message is still sent but matches no case in runMessage. For example,
            // {"event":"SET_BADGE","dataValue":"3"} gives event SET_BADGE, name "" and value "3".
            try {
                JSONObject jsonRoot = new JSONObject(data);
                messageEvent = jsonRoot.has("event") ? jsonRoot.getString("event") : "";
                messageValue = jsonRoot.has("dataValue") ? jsonRoot.getString("dataValue") : "";
                messageName = jsonRoot.has("dataName") ? jsonRoot.getString("dataName") : "";

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logcat.d("postMessage: event = " + messageEvent + ", name = " + messageName + ", value = " + messageValue);
            Message m = new Message();
            m.what = GoConfig.MSG_RUN_JAVASCRIPT;
            m.obj = new String[]{messageEvent, messageName, messageValue};
            // Queues the message for threadHandler's thread instead of touching the activity from
            // the bridge thread.
            threadHandler.sendMessage(m);

        }

        /**
         * Unlike postMessage, these methods call GoActivity directly on the thread the bridge
         * invokes them on, and the cast needs the fragment to be attached to a GoActivity.
         */
        @JavascriptInterface
        public void setVar(String name, String value) {
            ((GoActivity) getActivity()).savePreferenceVar(name, value);
        }

        /**
         * Passes both arguments through, whereas a SET_SESSION_ID message passes its value as the
         * first argument and an empty string as the second.
         */
        @JavascriptInterface
        public void setSessionId(String name, String value) {
            ((GoActivity) getActivity()).setSession(name, value);
        }

        @JavascriptInterface
        public void loginOnSuccess() {
            ((GoActivity) getActivity()).onLoginSuccess();
        }

        @JavascriptInterface
        public void setBadge(String value) {
            ((GoActivity) getActivity()).setBadge(value);
        }
    }

    /**
     * Dispatches on messageEvent; an empty or unknown event does nothing. Each case casts
     * getActivity() to GoActivity, so it must run while the fragment is attached.
     */
    public void runMessage() {
        Logcat.d("run message, event = " + messageEvent);
        // run "setTimeout" to let web run 1 second to get ready for receiving message
        switch (messageEvent) {
            case "LOGIN_SUCCESS":
                ((GoActivity) getActivity()).onLoginSuccess();
                break;
            case "SET_VAR":
                ((GoActivity) getActivity()).savePreferenceVar(messageName, messageValue);
                break;
            case "SET_SESSION_ID":
                ((GoActivity) getActivity()).setSession(messageValue, "");
                break;
            case "SET_BADGE":
                ((GoActivity) getActivity()).setBadge(messageValue);
                break;
            case "DEVICE_READY":
                // JSONObject.quote turns each stored value into a quoted, escaped JavaScript
                // string literal, so a quote inside a username stays within the string. The
                // bracketed keys such as GoConfig.NAME_GO_LANGUAGE are script text, resolved by
                // the page's own objects, not by the Java constants.
                String callScript = "setTimeout(function() {"
                        + "Device.os='android';\n"
                        + "Device.locale=" + JSONObject.quote(((GoActivity) getActivity()).getLanguage()) + "\n"
                        + "Device.data[GoConfig.NAME_GO_LANGUAGE]=" + JSONObject.quote(((GoActivity) getActivity()).getPreferenceVar(GoConfig.NAME_GO_LANGUAGE)) + ";\n"
                        + "Device.data[GoConfig.NAME_GO_LOCALE]=" + JSONObject.quote(((GoActivity) getActivity()).getPreferenceVar(GoConfig.NAME_GO_LOCALE)) + ";\n"
                        + "Device.data[GoConfig.NAME_GO_REGISTERED]=" + JSONObject.quote(((GoActivity) getActivity()).getPreferenceVar(GoConfig.NAME_GO_REGISTERED)) + ";\n"
                        + "Device.data[GoConfig.NAME_GO_RESET_PASSWORD]=" + JSONObject.quote(((GoActivity) getActivity()).getPreferenceVar(GoConfig.NAME_GO_RESET_PASSWORD)) + ";\n"
                        + "Device.data[GoConfig.KEY_PREF_DISPLAY_SERVER_URL]=" + JSONObject.quote(((GoActivity) getActivity()).getPreferenceVar(GoConfig.KEY_PREF_DISPLAY_SERVER_URL)) + ";\n"
                        + "Device.data[GoConfig.KEY_PREF_FULL_SERVER_URL]=" + JSONObject.quote(((GoActivity) getActivity()).getPreferenceVar(GoConfig.KEY_PREF_FULL_SERVER_URL)) + ";\n"
                        + "Device.data[GoConfig.NAME_GO_USERNAME]=" + JSONObject.quote(((GoActivity) getActivity()).getPreferenceVar(GoConfig.NAME_GO_USERNAME)) + ";\n"
                        + "Device.data[GoConfig.NAME_UUID]=" + JSONObject.quote(((GoActivity) getActivity()).getPreferenceVar(GoConfig.NAME_UUID)) + ";\n"
                        + "app.onDeviceReady();}, 1000);";

                Logcat.d("DEVICE READY Script: " + callScript);
                // The value passed to the callback is the result of the setTimeout call, a timer
                // id, not the result of app.onDeviceReady().
                mWebView.evaluateJavascript(callScript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Logcat.d("On WebView DEVICE_READY: " + s);
                    }
                });
                break;
        }
    }

}
