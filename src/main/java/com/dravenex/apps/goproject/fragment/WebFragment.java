/*
 * Shows the portal in a GoWebView inside a StatefulLayout root. The first load syncs the session
 * cookie from the fragment arguments, then shows progress until the page finishes (content) or
 * fails (empty view). The page reaches native code through the "goprojectplus" JavaScript object.
 * Its calls arrive off the UI thread and are forwarded through threadHandler to GoActivity;
 * positions come back through onGetLocationSuccess as evaluated script. A file input stores its
 * callback and asks for permissions, startChooserActivity opens the picker, and onActivityResult
 * answers the stored callback. window.open popups are GoWebViews stacked over the main view in
 * mPopups.
 */
package com.dravenex.apps.goproject.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravenex.apps.goproject.GoConfig;
import com.dravenex.apps.goproject.R;
import com.dravenex.apps.goproject.activity.GoActivity;
import com.dravenex.apps.goproject.plugin.Device;
import com.dravenex.apps.goproject.utility.HplusImageCaptureHelper;
import com.dravenex.apps.goproject.utility.Logcat;
import com.dravenex.apps.goproject.view.GoWebView;
import com.dravenex.apps.goproject.view.StatefulLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The EIP: the portal's pages in a GoWebView that carries the session cookie.
 */
public class WebFragment extends TaskFragment {
    private static final String TAG = "WebFragment";
    private View mRootView;
    private GoWebView mWebView;
    private StatefulLayout mStatefulLayout;
    // window.open popups, the newest last
    private final List<GoWebView> mPopups = new ArrayList<>();
    // The page's file input waiting for a file
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * The MIME types from the page's file input; startChooserActivity reads them.
     */
    private String[] mAcceptTypes;
    /**
     * A new helper is made for each chooser, so onActivityResult asks the helper that built this
     * chooser's camera intent.
     */
    private HplusImageCaptureHelper mImageCaptureHelper;
    // The page's location callback, kept for the permission answer
    private String mGeolocationCallback;

    /**
     * Bound to the main looper so that GoActivity is only called on the UI thread. msg.obj carries
     * the page's callbackId or the badge text. Messages are dropped once the fragment has no
     * activity.
     */
    Handler threadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            GoActivity activity = (GoActivity) getActivity();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case GoConfig.MSG_GET_CURRENT_POSITION:
                    activity.getCurrentPosition(WebFragment.this, (String) msg.obj);
                    break;
                case GoConfig.MSG_STOP_REQUEST_POSITION:
                    activity.stopRequestPosition();
                    break;
                case GoConfig.MSG_SET_BADGE:
                    activity.setBadge((String) msg.obj);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fields such as mPopups, mFilePathCallback and
        // mGeolocationCallback across configuration changes, while onCreateView still builds a new
        // view each time.
        setRetainInstance(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_web_layout, container, false);
        mWebView = mRootView.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Multiple-window support together with automatic window opening makes the page's
        // window.open() reach WebUIClient.onCreateWindow instead of replacing the current page.
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The page calls these methods as goprojectplus.setBadge("7") and so on. Only methods
        // annotated @JavascriptInterface are visible to the page.
        mWebView.addJavascriptInterface(new WebJavaScriptInterface(), "goprojectplus");
        mWebView.setWebChromeClient(new WebUIClient());
        mWebView.setWebViewClient(new ResourceClient());
        // Only the URL and the Content-Disposition header go to GoActivity; the MIME type and
        // length are not passed on.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                ((GoActivity) getActivity()).requestDownload(url, contentDisposition);
            }
        });
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the WebView's history and page saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }
        mStatefulLayout = (StatefulLayout) mRootView;
        mStatefulLayout.restoreInstanceState(savedInstanceState);

        // The state is null only when restoreInstanceState found nothing saved, which means a
        // first start. After a restore, the restored WebView is kept and the start page is not
        // reloaded.
        if (mStatefulLayout.getState() == null) {
            loadData();
        }
    }

    private void loadData() {
        Bundle arguments = getArguments();
        String url = arguments.getString(GoConfig.KEY_WEBVIEW_START_PAGE);
        // The fragment must carry arguments for the start page and cookie; otherwise
        // getArguments() is null here. The cookie is synced before loadUrl so that the first
        // request already carries the session.
        mWebView.syncGoViewCookies(arguments.getString(GoConfig.KEY_MAIN_COOKIE_DOMAIN), GoConfig.KEY_MAIN_COOKIE_NAME,
                arguments.getString(GoConfig.KEY_MAIN_COOKIE_NAME), arguments.getString(GoConfig.KEY_MAIN_COOKIE_EXPIRE));
        // Progress stays visible until ResourceClient shows the content or the empty view.
        mStatefulLayout.showProgress();
        Logcat.d("Load Data Url = " + url);
        mWebView.loadUrl(url);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            // The null checks cover lifecycle calls that arrive before onCreateView has set
            // mWebView.
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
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
        if (mStatefulLayout != null) {
            mStatefulLayout.saveInstanceState(outState);
        }
        mWebView.saveState(outState);
    }

    /**
     * Closes the newest popup.
     *
     * @return false when no popup is open
     */
    public boolean closePopup() {
        if (mPopups.isEmpty()) {
            return false;
        }
        // Takes the last one added, so popups close in the reverse order of opening.
        GoWebView popup = mPopups.remove(mPopups.size() - 1);
        mStatefulLayout.removeView(popup);
        popup.onDestroy();
        return true;
    }

    /**
     * Hands a position to the page. callbackId names a global function of the page, which is
     * called with the position object, or with {} when none can be had.
     */
    public void onGetLocationSuccess(String callbackId, String position) {
        // Builds the call as plain script. For example, callbackId "onPosition" and position "{}"
        // evaluate "onPosition({});". The return value is ignored.
        mWebView.evaluateJavascript(callbackId + "(" + position + ");", null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted only when at least one result came back and every result is granted. {GRANTED,
        // DENIED} gives false, and an empty array, from an interrupted request, also counts as
        // denied.
        boolean granted = grantResults.length > 0;
        for (int grant : grantResults) {
            granted &= grant == PackageManager.PERMISSION_GRANTED;
        }
        switch (requestCode) {
            case GoConfig.REQUIRE_PERMISSION_GEOLOCATION:
                if (granted) {
                    ((GoActivity) getActivity()).getCurrentPosition(this, null);
                } else {
                    // The page's stored callback still gets {}, so its script is not left waiting
                    // for a position.
                    onGetLocationSuccess(mGeolocationCallback, "{}");
                }
                break;
            case GoConfig.REQUIRE_PERMISSION_CAMERA_TEMP_FOLDER:
                if (granted) {
                    // On denial nothing answers mFilePathCallback here. The callback stays pending
                    // until the next onShowFileChooser answers it with null.
                    startChooserActivity();
                }
                break;
        }
    }

    /**
     * Asks for a file of the page's accepted types, or a photo from a camera app.
     */
    public void startChooserActivity() {
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        if (mAcceptTypes != null && mAcceptTypes.length > 0 && !mAcceptTypes[0].isEmpty()) {
            contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, mAcceptTypes);
        }
        Intent chooserIntent = Intent.createChooser(contentIntent, null);
        mImageCaptureHelper = new HplusImageCaptureHelper();
        mImageCaptureHelper.setContext(getActivity());
        // The helper adds camera-app intents to the chooser alongside the file picker.
        mImageCaptureHelper.setupChooserIntent(chooserIntent, getActivity().getPackageManager());
        startActivityForResult(chooserIntent, GoConfig.mRequestCodeFilePicker);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or results arriving when no file input is waiting, are
        // ignored.
        if (requestCode != GoConfig.mRequestCodeFilePicker || mFilePathCallback == null) {
            return;
        }
        // A null result, as on cancel, tells the WebView that the input got no file.
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK) {
            // A file app answers with the file, a camera app writes the photo to the temporary
            // file.
            Uri uri = (data != null) ? data.getData() : null;
            if (uri == null) {
                // No data URI means a camera app answered. The helper then supplies the URI of the
                // photo file it set up.
                uri = mImageCaptureHelper.getCapturedImageUri(true);
            }
            if (uri != null) {
                result = new Uri[]{uri};
            }
        }
        mFilePathCallback.onReceiveValue(result);
        // Cleared so that a later result cannot answer the same callback a second time.
        mFilePathCallback = null;
    }

    class ResourceClient extends WebViewClient {
        /**
         * Reset when each page starts. An error clears it, so the following onPageFinished keeps
         * the empty view instead of showing the content.
         */
        private boolean mSuccess = true;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logcat.d("onPageStarted URL: " + url);
            mSuccess = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs on the UI thread, and is skipped if the fragment has detached.
            runTaskCallback(new Runnable() {
                @Override
                public void run() {
                    if (mSuccess) {
                        mStatefulLayout.showContent();
                    }
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logcat.d("Should Override Url Loading Url = " + url);
            String path = Uri.parse(url).getPath();
            if (path != null && path.endsWith(GoConfig.URL_FLAG_LOGIN)) {
                // The session has ended: sign in again.
                ((GoActivity) getActivity()).loginAndRefresh();
                return true;
            }
            if (path != null && path.endsWith(GoConfig.URL_FLAG_LOGOUT)) {
                ((GoActivity) getActivity()).logout();
                return true;
            }
            // Any other URL either goes to another app for mailto:, tel:, sms: or geo:, or returns
            // false so the WebView loads it.
            return startLinkActivity(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logcat.d("onReceivedError errorCode = " + errorCode + " desc = " + description + " failing = " + failingUrl);
            runTaskCallback(new Runnable() {
                @Override
                public void run() {
                    // The flag is set inside the posted runnable, so an onPageFinished runnable
                    // posted after it reads false.
                    mSuccess = false;
                    mStatefulLayout.showEmpty();
                }
            });
        }
    }

    class WebUIClient extends UIClient {
        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Each popup is a new GoWebView with JavaScript on. It gets a plain WebViewClient, so
            // its links load inside the popup and never reach ResourceClient. It shares this
            // chrome client, so its alerts, nested window.open() calls and window.close() come
            // back here.
            GoWebView popup = new GoWebView(getActivity());
            popup.getSettings().setJavaScriptEnabled(true);
            popup.setWebViewClient(new WebViewClient());
            popup.setWebChromeClient(this);
            // Added after StatefulLayout was inflated, so the popup is not one of that layout's
            // content views. It is drawn full size over the main WebView, and state changes do not
            // hide it.
            mStatefulLayout.addView(popup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mPopups.add(popup);
            // The WebView's handshake: putting the popup into the transport and sending the
            // message links the new window to the page that opened it. Returning true confirms
            // that a window was made.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Only windows in mPopups are removed. The cast below holds because only GoWebViews
            // are ever added to that list.
            if (mPopups.remove(window)) {
                mStatefulLayout.removeView(window);
                ((GoWebView) window).onDestroy();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A still-pending earlier callback is answered with null before it is replaced.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            mAcceptTypes = fileChooserParams.getAcceptTypes();
            GoActivity activity = (GoActivity) getActivity();
            activity.setFragment(WebFragment.this);
            new Device(activity).requireCameraAndStoragePermission(activity, GoConfig.REQUIRE_PERMISSION_CAMERA_AND_STORAGE);
            // True means the app takes over the file input; filePathCallback is answered later, in
            // onActivityResult or by the next chooser.
            return true;
        }
    }

    /**
     * These methods run on the WebView's JavaScript thread, not the UI thread, so they only store
     * values and post messages to threadHandler.
     */
    public class WebJavaScriptInterface {
        @JavascriptInterface
        public void getCurrentPosition(String callbackId) {
            // Kept so that a denied location permission can still answer this callback with {}.
            mGeolocationCallback = callbackId;
            threadHandler.obtainMessage(GoConfig.MSG_GET_CURRENT_POSITION, callbackId).sendToTarget();
        }

        @JavascriptInterface
        public void stopRequestPosition() {
            threadHandler.sendEmptyMessage(GoConfig.MSG_STOP_REQUEST_POSITION);
        }

        @JavascriptInterface
        public void setBadge(String number) {
            // The badge text is passed on unparsed; GoActivity.setBadge receives the page's
            // string.
            threadHandler.obtainMessage(GoConfig.MSG_SET_BADGE, number).sendToTarget();
        }
    }
}
