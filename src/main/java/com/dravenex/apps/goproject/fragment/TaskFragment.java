/*
 * Gives the app's web fragments three shared helpers. runTaskCallback moves work from any thread
 * onto the UI thread, and runs it only if the fragment is still added when its turn comes.
 * startLinkActivity sends mailto:, tel:, sms: and geo: URLs to private starters. Each starter
 * builds an implicit intent and catches ActivityNotFoundException, so a device with no handler
 * just does nothing. UIClient turns a page's alert() and confirm() into AlertDialogs titled with
 * the app name, and settles the page's JsResult from the button the user presses.
 */
package com.dravenex.apps.goproject.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.dravenex.apps.goproject.R;

/**
 * Base of the app's web fragments: runs callbacks from other threads on the UI thread, opens
 * links in other apps and shows the pages' JavaScript dialogs.
 */
public class TaskFragment extends Fragment {
    /**
     * Runs the callback on the UI thread while the fragment is attached; a detached fragment drops
     * it.
     */
    protected void runTaskCallback(final Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isAdded() is checked again inside the posted runnable because the fragment
                    // can detach between posting and running. The getActivity() check above only
                    // covers the moment of posting.
                    if (isAdded()) {
                        runnable.run();
                    }
                }
            });
        }
    }

    /**
     * Opens mailto:, tel:, sms: and geo: links in other apps; false for any other link.
     */
    protected boolean startLinkActivity(String url) {
        if (url != null && url.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(url);
            startEmailActivity(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody());
            return true;
        }
        if (url != null && url.startsWith("tel:")) {
            startCallActivity(url);
            return true;
        }
        if (url != null && url.startsWith("sms:")) {
            startSmsActivity(url);
            return true;
        }
        if (url != null && url.startsWith("geo:")) {
            startMapSearchActivity(url);
            return true;
        }

        // False means nothing was launched. WebFragment's ResourceClient returns this value from
        // shouldOverrideUrlLoading, so the WebView then loads the URL itself.
        return false;
    }

    /**
     * Hands any URL to whichever app handles ACTION_VIEW. If no app does, the call is a silent
     * no-op.
     */
    protected void startWebActivity(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Can't start handler
        }
    }

    private void startEmailActivity(String targetMail, String subject, String body) {
        try {
            // The URI is rebuilt from the address alone, and the subject and body travel as
            // extras. ACTION_SENDTO with a mailto: URI limits the choice to email apps.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + targetMail));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Can't start handler
        }
    }

    private void startCallActivity(String url) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Can't start handler
        }
    }

    private void startSmsActivity(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Can't start handler
        }
    }

    private void startMapSearchActivity(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Can't start handler
        }
    }

    class UIClient extends WebChromeClient {
        /**
         * getResources() is read once, at construction. A Fragment throws there when it is not
         * attached, so a UIClient must be created while the fragment is attached.
         */
        private Resources clientResource;

        public UIClient() {
            clientResource = getResources();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // setCancelable(false) stops the back key from dismissing the dialog without settling
            // the JsResult. The page's script stays blocked until OK calls confirm().
            new AlertDialog.Builder(getActivity())
                    .setTitle(clientResource.getString(R.string.app_name))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            // True tells the WebView that the app shows the dialog itself, so the WebView's own
            // default dialog is not shown.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(clientResource.getString(R.string.app_name))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNeutralButton(android.R.string.cancel,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // cancel() makes the page's confirm() return false, and the OK
                                    // button's confirm() makes it return true. Cancel sits on the
                                    // neutral button slot.
                                    result.cancel();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }
    }
}
