/*
 * A WebView subclass that hands every scroll change to an optional listener before the base
 * handling, and wraps the shared CookieManager. syncGoViewCookies wipes all stored cookies, then
 * writes one cookie scoped to the URL's path; getGoViewCookies reads back the cookies for a URL.
 */
package com.dravenex.apps.goproject.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.CookieManager;

import com.dravenex.apps.goproject.utility.Logcat;

import name.cpr.VideoEnabledWebView;

/**
 * Override VideoEnabledWebView
 */

public class GoWebView extends VideoEnabledWebView {

    public static final String TAG = "GoWebView";

    /**
     * Stays null until setScrollChangedListener is called, and while it is null scroll changes are
     * not forwarded.
     */
    private ScrollChangedListener mListener;

    public GoWebView(Context context) {
        super(context);
    }

    public GoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollChangedListener(ScrollChangedListener listener) {
        mListener = listener;
    }

    public interface ScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener sees the new and old positions before the superclass handles the scroll.
        if (mListener != null) {
            mListener.onScrollChanged(l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void syncGoViewCookies(String strUrl, String cookieName, String sessionValue, String expiryTime) {
        String secure = (strUrl.contains("https://")) ? ";secure" : "";
        // An empty expiryTime adds no expires attribute.
        String expire = (!"".equals(expiryTime)) ? ";expires=" + expiryTime : "";

        // Cookie path is everything after the host part of the URL
        String strPath = "/";
        String strDomain = strUrl.replace("https://", "").replace("http://", "");
        if (strDomain.indexOf("/") > 0) {
            String strArray[] = strDomain.split("/");
            strPath = "";
            for (int i = 1; i < strArray.length; i++) {
                strPath += "/" + strArray[i];
            }
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Every existing cookie is cleared, not only those for this URL.
        cookieManager.removeAllCookie();
        CookieManager.setAcceptFileSchemeCookies(true);
        String cookieStr = cookieName + "=" + sessionValue + "; path=" + strPath +  secure + expire + ";";
        cookieManager.setCookie(strUrl, cookieStr);
        Logcat.d("Sync Go View Cookies Detail: " + cookieStr);
    }

    public String getGoViewCookies(String strUrl) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        // Expired cookies are purged before the lookup.
        cookieManager.removeExpiredCookie();
        String cookieStr = cookieManager.getCookie(strUrl);
        Logcat.d("Get Go View Cookies : " + cookieStr);
        return cookieStr;
    }
}
