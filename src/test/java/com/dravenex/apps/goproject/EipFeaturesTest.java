/*
 * Robolectric tests of WebFragment's features against ServerSupport's server. Setup signs in as
 * demo, launches the app, waits for the WebFragment and reads the session cookie. Each test drives
 * the fragment through shadows: the download listener, the "goprojectplus" bridge object and the
 * chrome client's file chooser. Permission answers and activity results go through ShadowActivity.
 * Idling the main looper then lets the handler messages and download broadcasts run.
 */
package com.dravenex.apps.goproject;

import static com.dravenex.apps.goproject.GoTestSupport.app;
import static com.dravenex.apps.goproject.GoTestSupport.launch;
import static com.dravenex.apps.goproject.GoTestSupport.saveLogin;
import static com.dravenex.apps.goproject.GoTestSupport.shown;
import static com.dravenex.apps.goproject.GoTestSupport.signIn;
import static com.dravenex.apps.goproject.GoTestSupport.waitUntil;
import static com.dravenex.apps.goproject.GoTestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dravenex.apps.goproject.activity.GoActivity;
import com.dravenex.apps.goproject.fragment.WebFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class EipFeaturesTest extends ServerSupport {
    private GoActivity activity;
    private WebFragment eip;
    private WebView view;
    private String session;

    @Before
    public void openEip() throws Exception {
        // Signs in as demo and saves the returned certification, so the launched app starts with
        // that login.
        saveLogin(server, "demo", signIn(server, "demo", "demo123").getString("certification"));
        activity = launch().get();
        // The WebFragment appears asynchronously after launch, so the test waits for it.
        waitUntil(() -> shown(activity) instanceof WebFragment);
        eip = (WebFragment) shown(activity);
        view = webView(eip);
        String cookie = android.webkit.CookieManager.getInstance().getCookie(GoTestSupport.fullUrl(server) + "/mobile/index.php");
        // Everything after "sessionid=" is taken as the session, so "a=1; sessionid=abc" gives
        // "abc". This relies on the session being the last cookie in the header string.
        session = cookie.substring(cookie.indexOf("sessionid=") + "sessionid=".length());
    }

    private WebFragment.WebJavaScriptInterface page() {
        // The shadow returns the very object registered under "goprojectplus", so calls reach
        // WebJavaScriptInterface directly on the test thread.
        return (WebFragment.WebJavaScriptInterface) shadowOf(view).getJavascriptInterface("goprojectplus");
    }

    /**
     * Answers the last permission request with the same grant for every permission. The assertion
     * on requestCode fails early if a different request was made.
     */
    private void answerPermission(int requestCode, int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        int[] grants = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(grants, grant);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, grants);
    }

    private static ShadowDownloadManager.ShadowRequest download(long id) {
        // The ids 0 and 1 used in the tests are the first and second requests enqueued in the
        // shadow DownloadManager.
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(downloads).getRequest(id));
    }

    @Test
    public void downloadCarriesSessionAndOpensInViewer() {
        // Granting storage in advance lets the download be enqueued at once, without a permission
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String url = GoTestSupport.fullUrl(server) + "/files/get.php?id=7";
        // The title is decoded from the RFC 5987 filename* parameter, so "Q1%20report.pdf" becomes
        // "Q1 report.pdf".
        shadowOf(view).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename*=UTF-8''Q1%20report.pdf", "application/pdf", 10);

        ShadowDownloadManager.ShadowRequest request = download(0);
        assertEquals(url, request.getUri().toString());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sessionid=" + session)));
        assertEquals("Q1 report.pdf", request.getTitle().toString());
        assertEquals(app().getString(R.string.global_opening), ShadowToast.getTextOfLatestToast());

        // With no Content-Disposition, the title falls back to the URL's last path segment,
        // plan.xlsx.
        shadowOf(view).getDownloadListener().onDownloadStart(GoTestSupport.fullUrl(server) + "/files/plan.xlsx", "agent", null, "", 10);
        assertEquals("plan.xlsx", download(1).getTitle().toString());

        // Cleared so that the next check sees only activities started by the failure broadcast.
        shadowOf(activity).clearNextStartedActivities();
        download(1).setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        // Idling the main looper delivers the broadcast to the app's receiver.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer gets a content: URI with a read grant, not a file path.
        assertEquals("content", viewer.getData().getScheme());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadDeniedOrUnopenableShowsToast() {
        // Storage is not granted here, so the download first asks for permission; a denial shows a
        // toast and enqueues nothing.
        shadowOf(view).getDownloadListener().onDownloadStart(GoTestSupport.fullUrl(server) + "/files/a.pdf", "agent", null, "", 10);
        answerPermission(GoConfig.REQUIRE_PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_DOWNLOADER, PackageManager.PERMISSION_DENIED);
        assertEquals(app().getString(R.string.permission_denied_to_write_storage), ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(view).getDownloadListener().onDownloadStart(GoTestSupport.fullUrl(server) + "/files/a.pdf", "agent", null, "", 10);
        download(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // With checkActivities(true), startActivity throws when no app resolves the intent. The
        // viewer launch therefore fails and the app shows unable_to_open_file.
        shadowOf(app()).checkActivities(true);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.unable_to_open_file), ShadowToast.getTextOfLatestToast());
    }

    private static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /** Shows the page's file input and answers the permissions; returns the chooser started. */
    private ShadowActivity.IntentForResult chooseFile(ValueCallback<Uri[]> callback, boolean askPermissions) {
        // The chrome client must return true to take over the input. askPermissions is false when
        // no permission request is expected.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, new Params()));
        if (askPermissions) {
            answerPermission(GoConfig.REQUIRE_PERMISSION_CAMERA_AND_STORAGE, PackageManager.PERMISSION_GRANTED);
        }
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void fileInputGetsPickedFileOrNullOnCancel() {
        // Installing one camera app makes the chooser offer exactly one camera intent.
        GoTestSupport.installActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera", "com.example.camera.Capture");
        final Uri[][] answer = new Uri[1][];

        ShadowActivity.IntentForResult chooser = chooseFile(value -> answer[0] = value, true);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent files = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertArrayEquals(new String[]{"image/*"}, files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, cameras.length);
        assertEquals("com.example.camera", ((Intent) cameras[0]).getPackage());
        // The camera intent must name an output URI, because that is where the camera app writes
        // the photo.
        assertNotNull(((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        Uri picked = Uri.parse("content://com.example.files/document/42");
        // A URI in the result data is what the fragment hands to the page.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);

        // A non-null placeholder, so assertNull proves the callback was called with null rather
        // than never called.
        answer[0] = new Uri[0];
        chooser = chooseFile(value -> answer[0] = value, false);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void cameraPhotoReachesFileInput() throws Exception {
        GoTestSupport.installActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera", "com.example.camera.Capture");
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Uri[][] answer = new Uri[1][];

        ShadowActivity.IntentForResult chooser = chooseFile(value -> answer[0] = value, false);
        Intent cameraIntent = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo URI belongs to the app's own content provider authority.
        assertEquals("com.dravenex.apps.goproject.provider", photo.getAuthority());
        try (OutputStream out = app().getContentResolver().openOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff});
        }
        // RESULT_OK with null data makes the fragment fall back to the helper's photo URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answer[0]);
    }

    @Test
    public void positionReachesPageCallbackUntilStopped() {
        // A granted permission, an enabled network provider and a last known fix make a position
        // available at once.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(25.5);
        fix.setLongitude(121.25);
        fix.setTime(1000);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        page().getCurrentPosition("onPosition");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String script = shadowOf(view).getLastEvaluatedJavascript();
        // Only the prefix and suffix are checked: latitude and longitude are quoted strings, the
        // fix time of 1000 becomes the timestamp, and the fields between them vary.
        assertTrue(script, script.startsWith("onPosition({coords:{latitude:'25.5',longitude:'121.25',"));
        assertTrue(script, script.endsWith("timestamp:1000});"));

        Location next = new Location(LocationManager.NETWORK_PROVIDER);
        next.setLatitude(26.0);
        // A simulated update reaches the same page callback, so updates continue after the first
        // answer.
        shadowOf(locations).simulateLocation(next);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().startsWith("onPosition({coords:{latitude:'26.0'"));

        page().stopRequestPosition();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After stopRequestPosition, no location listener remains registered.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noPositionGivesEmptyObject() {
        // No location permission is granted at first, so the request asks for it, and the denial
        // answers onPosition({}).
        page().getCurrentPosition("onPosition");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        answerPermission(GoConfig.REQUIRE_PERMISSION_GEOLOCATION, PackageManager.PERMISSION_DENIED);
        assertEquals("onPosition({});", shadowOf(view).getLastEvaluatedJavascript());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, even a granted permission yields {}. The new callback name
        // shows that the latest callbackId is the one used.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page().getCurrentPosition("onSecondPosition");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("onSecondPosition({});", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void pageBadgeIsAppliedAndLogoutClearsIt() {
        GoTestSupport.installBadgeLauncher();

        // The page's text "7" becomes the badge count 7.
        page().setBadge("7");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(7, GoTestSupport.lastBadge());

        // shouldOverrideUrlLoading intercepts /logout.php and returns true, and the resulting
        // logout resets the badge to 0.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, GoTestSupport.fullUrl(server) + "/logout.php"));
        assertEquals(0, GoTestSupport.lastBadge());
    }
}
