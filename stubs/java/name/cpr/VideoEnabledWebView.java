/*
 * Stand-in for the VideoEnabledWebView library class, which no package registry serves: only the
 * members that GoWebView and the fragments use. It is a plain WebView.
 */
package name.cpr;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the owning fragment is destroyed: releases the web view.
     */
    public void onDestroy() {
        destroy();
    }
}
