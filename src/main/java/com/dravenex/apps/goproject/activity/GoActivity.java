/*
 * Runs the app's single screen. On creation it initializes Firebase, starts BackGroundService,
 * shows GoSplash, stores device details in Preference, and then logs in or shows the login page.
 * The login runs on a worker thread and hands its result to threadHandler on the main thread,
 * which swaps the fragment in fragment_container. The fragment is either a LoginFragment or a
 * WebFragment, and GO_FRAGMENT_MANAGER and GO_FRAGMENT track it together; a null manager means the
 * layout must be set again. The session fields and the persisted Preference keys are shared by the
 * login, token register and unregister, download and notification paths. Public methods also
 * expose downloads, geolocation, permission results, badges and preference access.
 */
package com.dravenex.apps.goproject.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dravenex.apps.goproject.GoConfig;
import com.dravenex.apps.goproject.R;
import com.dravenex.apps.goproject.fragment.LoginFragment;
import com.dravenex.apps.goproject.fragment.WebFragment;
import com.dravenex.apps.goproject.plugin.Device;
import com.dravenex.apps.goproject.plugin.Downloader;
import com.dravenex.apps.goproject.plugin.Preference;
import com.dravenex.apps.goproject.service.BackGroundService;
import com.dravenex.apps.goproject.service.Badge;
import com.dravenex.apps.goproject.service.HttpConnectionRequest;
import com.dravenex.apps.goproject.utility.GenericFileProvider;
import com.dravenex.apps.goproject.utility.Logcat;
import com.dravenex.apps.goproject.utility.NetworkUtility;

import java.io.File;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for interacting with the user, device, and server.
 * Initializes a HTTP connection to work between server. Like submit the FCM token, Unregister the
 * token and receive the session Id at the response.
 */
public class GoActivity extends AppCompatActivity {
    private static final String TAG = "GoActivity";
    // Message codes sent from the login thread to the main thread
    private static final int MSG_RESPONSE_LOGIN_SUCCESS = 1;
    private static final int MSG_RESPONSE_LOGIN_ERROR = 2;
    // Permission request codes
    private static final int REQUIRE_PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_DOWNLOADER = 2;
    /**
     * These codes and GoConfig.REQUIRE_PERMISSION_WRITE_EXTERNAL_STORAGE must all differ, because
     * onRequestPermissionsResult uses them as switch case labels.
     */
    private static final int REQUIRE_PERMISSION_CAMERA_TEMP_FOLDER = 3;
    private static final int REQUIRE_PERMISSION_GEOLOCATION = 4;
    private static final int REQUIRE_PERMISSION_CAMERA_AND_STORAGE = 6;
    /**
     * Null until a redirect method calls setContentView and fetches the support manager; several
     * paths set it back to null to force that rebuild.
     */
    private FragmentManager GO_FRAGMENT_MANAGER = null;
    /**
     * The one fragment currently added to fragment_container. It is removed before a replacement
     * is added, so only one stays attached.
     */
    private Fragment GO_FRAGMENT = null;
    /**
     * Comes from a successful login response or from setSession. It is passed to WebFragment, sent
     * as a cookie by startDownload and posted by registerToken and logout. reset does not clear
     * it.
     */
    private String GO_SESSION_ID = "";
    private String GO_SESSION_EXPIRE = "";
    /**
     * Written by the login worker thread before it sends its message, then shown by threadHandler
     * on the main thread when login fails.
     */
    private String GO_MESSAGE = "";
    private String GO_LANG_TAG = "";
    private String GO_TOKEN = "";
    /**
     * Guards startToLogin so only one login thread runs at a time. It is set and cleared on the
     * main thread: cleared in threadHandler once a result arrives.
     */
    private Boolean ACTION_ON_LOGIN = false;
    private Resources resources;
    /**
     * Set by onNewIntent once a notification URL is accepted, and read by getInitialUrl. reset
     * empties notify_url, so a set flag then falls back to the default entry URL.
     */
    public Boolean ON_NOTIFY = false;
    private Device device;
    // The URL of the file is being downloaded
    public String DOWNLOAD_URL;
    // The Content-Disposition of the file being downloaded.
    public String DOWNLOAD_CONTENT_DISPOSITION;
    // To handle the geolocation request events
    private LocationManager lm = null;
    private String provider = null;
    /**
     * Reused when getCurrentPosition gets a null callbackId, so updates keep reporting to the last
     * callback given.
     */
    private String GEOLOCATION_CALLBACK;
    private WebFragment GEOLOCATION_WF;
    // Stored app settings
    private Preference preference;
    // To handle the camera and storage permission with APP
    private WebFragment CURRENT_WF;

    /**
     * Called when the activity is starting.
     * Initial the View and all the configuration.
     *
     * @param savedInstanceState Once this activity is initial.
     * @return void
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the progress indicator
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        Logcat.d("Setting navigation bar color " + R.color.navigationBarColor);
        // setNavigationBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            this.getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.navigationBarColor));
        }

        //  Initial the Firebase
        FirebaseApp.initializeApp(this);

        // Start the service
        startService(new Intent(this, BackGroundService.class));

        // The splash is started on top of this activity, which keeps going with its setup
        // underneath.
        Intent splashIntent = new Intent();
        splashIntent.setClass(this, GoSplash.class);
        startActivity(splashIntent);

        Logcat.d("Initial Plugins Device, Preference, LoadingPopup");
        // Both are built from the application context, and they must exist before onNewIntent
        // below, which reads preference.
        device = new Device(this.getApplicationContext());
        preference = new Preference(this.getApplicationContext());

        // Get the user language from the device
        GO_LANG_TAG = device.getLanguage();

        // Handles the launching intent the same way as a later one, so a notification that started
        // the app is routed too. If its URL is accepted, redirectToEIP runs here, and the login
        // branch below then replaces that fragment again.
        this.onNewIntent(this.getIntent());

        // Get the FCM token
        Logcat.d("Getting FCM Token...");
        // The lookup runs asynchronously, and the activity-scoped listener stops firing once the
        // activity stops. This path only stores go_token; unlike onTokenRegisterSuccess, it does
        // not post the token to the server.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {

                String token = instanceIdResult.getToken();
                Logcat.d("FCM Token has received: " + token);
                preference.putString("go_token",token);
            }
        });

        // Default Java resources.
        resources = getResources();

        // Android sender ID
        preference.putString("go_gid", "YOUR_FCM_SENDER_ID");
        // Android unique device ID
        preference.putString("go_uuid", device.getUuid());
        // Android device name
        preference.putString("go_model", device.getName());

        // Check the login status
        if (isLogin() == true) {
            Boolean isConnected = NetworkUtility.isOnline(this);
            if (isConnected == true) {
                startToLogin();
            } else {
                redirectToEIP();
            }
        } else {
            // show Login page
            redirectToLoginPage();
        }
    }




    /**
     * Any calls to startActivity(Intent) will eventually come through this callback.
     * Handle the notification from the server as a push notification.
     *
     * @return void
     * @param intent The original intent that your activity has received.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Logcat.d("On New Intent");
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        // An intent without extras changes nothing.
        if (extras != null) {
            Logcat.d("Extras message: " + extras.getString("price") + " URL: " + extras.getString("url"));

            // Check the URI
            String go_url = preference.getString("display_server_url");
            String notify_url = extras.getString("url");
            if (notify_url != null && !notify_url.isEmpty()) {
                // Only URLs under display_server_url are accepted; any other URL is ignored and
                // the current screen stays.
                if (isUnderServerUrl(notify_url, go_url)) {
                    // Persisted so that getInitialUrl opens this page instead of the default
                    // entry.
                    preference.putString("notify_url", extras.getString("url"));
                    ON_NOTIFY = true;
                    Logcat.d("Notification URL: " + preference.getString("notify_url"));

                    // Removing the fragment and nulling the manager makes redirectToEIP set the
                    // layout again and build a fresh WebFragment.
                    if (GO_FRAGMENT != null) {
                        Logcat.d("Remove Current Fragment");
                        GO_FRAGMENT_MANAGER.beginTransaction().remove(GO_FRAGMENT).commitAllowingStateLoss();
                        GO_FRAGMENT_MANAGER = null;
                        GO_FRAGMENT = null;
                    }

                    redirectToEIP();
                    Logcat.d("Extras url: " + notify_url);
                }
            }
        } else {
            Logcat.d("Bundle is empty");
        }
    }




    /**
     * Check whether the URL points into the given server URL.
     */
    private static boolean isUnderServerUrl(String url, String serverUrl) {
        // A null URL, or a null or empty server URL, never matches.
        if (url == null || serverUrl == null || serverUrl.isEmpty()) {
            return false;
        }
        String candidate = url;
        if (!candidate.startsWith(serverUrl)) {
            String lower = candidate.toLowerCase(java.util.Locale.ROOT);
            if (lower.startsWith("https://")) {
                candidate = candidate.substring(8);
            } else if (lower.startsWith("http://")) {
                candidate = candidate.substring(7);
            } else {
                return false;
            }
            if (!candidate.startsWith(serverUrl)) {
                return false;
            }
        }
        // The character right after the prefix must end the host or path part. For example,
        // "a.example2/x" against "a.example" sees '2' and is rejected, while "a.example?id=1"
        // passes.
        if (serverUrl.endsWith("/") || candidate.length() == serverUrl.length()) {
            return true;
        }
        char next = candidate.charAt(serverUrl.length());
        return next == '/' || next == '?' || next == '#';
    }




    /**
     * Receive the login result from the login thread.
     *
     * @return void
     */
    Handler threadHandler = new Handler(){
        // A Handler built with no Looper binds to the thread that constructs it; the field is set
        // while the activity object is built, which happens on the main thread.
        @Override
        public void handleMessage(Message msg) {
            Logcat.d("Got An Handle Message");
            switch (msg.what){
                case MSG_RESPONSE_LOGIN_SUCCESS:
                    Logcat.d("Message What: MSG_RESPONSE_LOGIN_SUCCESS(" + msg.what + ")");
                    // Persisting the flag means a later launch goes straight to startToLogin
                    // instead of the login page.
                    preference.putBoolean("is_login", true);
                    redirectToEIP();
                    ACTION_ON_LOGIN = false;
                    break;

                case MSG_RESPONSE_LOGIN_ERROR:
                    Logcat.d("Message What: MSG_RESPONSE_LOGIN_ERROR(" + msg.what + ")");
                    // GO_MESSAGE holds either the server's msg text or the localized logout
                    // string, as chosen by the worker.
                    showErrorMessage(GO_MESSAGE);
                    // redirectToLoginPage calls reset, which clears is_login, so the next launch
                    // shows the login page.
                    redirectToLoginPage();
                    ACTION_ON_LOGIN = false;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Pop up a simple dialog to show the error message.
     *
     * @return void
     * @param message String The error message.
     */
    public void showErrorMessage(String message) {
        // Uses the resources field, so it may only be called after onCreate has assigned it.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("GoProject+");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.global_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }




    /**
     * Revise the login status before launching the app.
     * To prevent the login and redirect to server every time.
     * It is storing the login status in the device.
     *
     * @return boolean
     */
    public boolean isLogin() {
        boolean isLogin = preference.getBoolean("is_login");
        return isLogin;
    }




    /**
     * Start to login the server.
     *
     * @return void
     */
    public void startToLogin() {
        Logcat.d("Start to login");
        // A call made while a login is already running does nothing; the running login's result
        // still goes through threadHandler.
        if (ACTION_ON_LOGIN == false) {
            ACTION_ON_LOGIN = true;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Step 1: Post data.
                    JSONObject post_data = new JSONObject();
                    try {
                        // The body combines the stored certification, username and locale with the
                        // device uuid. A JSONException only skips the remaining fields, and the
                        // partial body is still posted.
                        post_data.put("certification", preference.getString("go_certification"));
                        post_data.put("username", preference.getString("go_username"));
                        post_data.put("language", preference.getString("go_locale"));
                        // Android unique device ID
                        post_data.put("uuid", device.getUuid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Step 2: Connect Online and Post it to server
                    Logcat.d("Posting data...");
                    JSONObject jsonResult = new JSONObject();
                    String query = urlFor("/api/go/login");
                    HttpConnectionRequest httpConnectionRequest = new HttpConnectionRequest(query);

                    String msg = "";
                    String sessionid = "";
                    String expire = "";
                    String certification = "";
                    try {
                        // Send the login request
                        httpConnectionRequest.sendPost(post_data);

                        String responseText = httpConnectionRequest.getResponseText();
                        Logcat.d("Response Text received");

                        // getString throws when a key is missing, so the response must contain
                        // msg, sessionid and expire, even with an empty msg. Any failure, whether
                        // network, non-JSON or a missing key, resets all three to empty, and the
                        // result then counts as a logout.
                        jsonResult = new JSONObject(responseText);
                        msg = jsonResult.getString("msg");
                        sessionid = jsonResult.getString("sessionid");
                        expire = jsonResult.getString("expire");
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = "";
                        expire = "";
                        sessionid = "";
                    }

                    // Parsed on its own so that a response without certification can still log in.
                    // After a failure jsonResult is the empty object, so this throws and is
                    // caught.
                    try {
                        certification = jsonResult.getString("certification");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    int response_code = 0;
                    // Decision table: a non-empty msg fails and shows that msg; an empty sessionid
                    // fails with the logout string; a sessionid of the literal text "null" fails
                    // the same way. For example, {"msg":"","sessionid":"abc","expire":"t"}
                    // succeeds and stores abc and t.
                    if (msg.isEmpty() == false) {
                        response_code = 0;
                        GO_SESSION_ID = "";
                        GO_SESSION_EXPIRE = "";
                        GO_MESSAGE = msg;

                    } else {
                        if (sessionid == null || sessionid.length() == 0) {
                            GO_SESSION_ID = "";
                            GO_SESSION_EXPIRE = "";
                            GO_MESSAGE = resources.getString(R.string.you_had_been_logout);

                        } else {
                            if (msg.isEmpty() == true &&
                                sessionid.isEmpty() == false &&
                                sessionid.equals("null") == false) {
                                response_code = 1;
                                GO_SESSION_ID = sessionid;
                                GO_SESSION_EXPIRE = expire;
                                GO_MESSAGE = "";
                                // The certification is stored only when the server returns a
                                // non-empty one, and the next login posts it.
                                if (certification.isEmpty() == false) {
                                    preference.putString("go_certification", certification);
                                }
                            } else {
                                response_code = 0;
                                if (msg.isEmpty() == true) {
                                    GO_MESSAGE = resources.getString(R.string.you_had_been_logout);
                                }
                            }
                        }
                    }

                    // Send back to main thread.
                    Message threadMsg = new Message();
                    if (response_code == 0) {
                        threadMsg.what = MSG_RESPONSE_LOGIN_ERROR;
                    } else {
                        threadMsg.what = MSG_RESPONSE_LOGIN_SUCCESS;
                    }
                    // Messages go through the main-thread queue, so the session fields and
                    // GO_MESSAGE written above are visible to handleMessage.
                    threadHandler.sendMessage(threadMsg);
                }
            }).start();
        }
    }




    /**
     * Attempt to recover from the error.
     *
     * @return void
     */
    public void loginAndRefresh() {
        Logcat.d("Login And Refresh");
        // The current fragment is detached only if a manager exists. Both fields are then nulled
        // so the next redirect rebuilds the layout.
        if (GO_FRAGMENT_MANAGER != null) {
            GO_FRAGMENT_MANAGER.beginTransaction().remove(GO_FRAGMENT).commitAllowingStateLoss();
        }

        GO_FRAGMENT_MANAGER = null;
        GO_FRAGMENT = null;
        // If a login thread is already running, this call does nothing and that thread's result
        // decides the screen.
        startToLogin();
    }




    /**
     * Show the login page.
     *
     * @return void
     */
    public void redirectToLoginPage() {
        Logcat.d("Redirect To Login Page.");

        // Clear the login state
        reset();

        // The layout is set only when there is no manager yet, or after another path has nulled
        // it.
        if (GO_FRAGMENT_MANAGER == null) {
            setContentView(R.layout.activity_go_layout);
            GO_FRAGMENT_MANAGER = getSupportFragmentManager();
        }

        if (GO_FRAGMENT == null) {
            GO_FRAGMENT = GO_FRAGMENT_MANAGER.findFragmentById(R.id.fragment_container);
        } else {
            // The fragment already shown is removed in its own transaction before the new one is
            // added.
            GO_FRAGMENT_MANAGER.beginTransaction().remove(GO_FRAGMENT).commitAllowingStateLoss();
        }

        GO_FRAGMENT = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString("lang", GO_LANG_TAG);
        GO_FRAGMENT.setArguments(bundle);
        // commitAllowingStateLoss lets this run even after the activity state was saved, for
        // example when a handler message arrives late, without raising IllegalStateException.
        GO_FRAGMENT_MANAGER.beginTransaction().add(R.id.fragment_container, GO_FRAGMENT).commitAllowingStateLoss();
    }




    /**
     * Retrieve the EIP url corresponding to the Notification param.
     *
     * @return string The "/mobile/index.php" URL unless a notification URL is pending
     */
    public String getInitialUrl() {
        String go_entry_url = urlFor("/mobile/index.php");
        if (ON_NOTIFY == true) {
            String notify_url = preference.getString("notify_url");
            // An empty notify_url, for example after reset, keeps the default entry URL.
            if (notify_url.isEmpty() == false) {
                go_entry_url = preference.getString("notify_url");
            }
        }
        Logcat.d("Initial URL: " + go_entry_url);
        return go_entry_url;
    }




    /**
     * Set the layout for landing.
     *
     * @return void
     */
    public void redirectToEIP() {
        Logcat.d("Redirect To EIP.");

        if (GO_FRAGMENT_MANAGER == null) {
            setContentView(R.layout.activity_go_layout);
            GO_FRAGMENT_MANAGER = getSupportFragmentManager();
        }

        if (GO_FRAGMENT == null) {
            GO_FRAGMENT = GO_FRAGMENT_MANAGER.findFragmentById(R.id.fragment_container);
        } else {
            GO_FRAGMENT_MANAGER.beginTransaction().remove(GO_FRAGMENT).commitAllowingStateLoss();
        }

        GO_FRAGMENT = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("start_page", getInitialUrl());
        // The cookie domain is the bare full_server_url, with no path added.
        bundle.putString("cookie_domain", urlFor(null));
        // Empty when the offline branch of onCreate opens the page with no session.
        bundle.putString("sessionid", GO_SESSION_ID);
        bundle.putString("expire", GO_SESSION_EXPIRE);
        bundle.putString("lang", GO_LANG_TAG);
        GO_FRAGMENT.setArguments(bundle);
        GO_FRAGMENT_MANAGER.beginTransaction().add(R.id.fragment_container, GO_FRAGMENT).commitAllowingStateLoss();
        Logcat.d("Open Fragment");
    }




    /**
     * Log out, unregister the token at the server and show the login page.
     *
     * @return void
     */
    public void logout() {
        Logcat.d("Redirect To Logout");

        // Precondition: a fragment must be shown, because the manager and the fragment are used
        // here without a null check.
        GO_FRAGMENT_MANAGER.beginTransaction().remove(GO_FRAGMENT).commitAllowingStateLoss();

        GO_FRAGMENT_MANAGER = null;
        GO_FRAGMENT = null;
        reset();

        // The worker reads GO_SESSION_ID when it runs; reset leaves that field unchanged, so the
        // current session is sent with the unregister request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Step 1: Post Server
                JSONObject postData = new JSONObject();
                try {
                    postData.put("token", preference.getString("go_token"));
                    postData.put("uuid", device.getUuid());
                    postData.put("sessionid", GO_SESSION_ID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Step 2: Connect Online and Post it to server
                String query = urlFor("/api/go/unregister");
                HttpConnectionRequest httpConnectionRequest = new HttpConnectionRequest(query);
                try {
                    // Failures are only printed; the user is logged out locally either way.
                    httpConnectionRequest.sendPost(postData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


        // Runs at once on the main thread, without waiting for the unregister request to finish.
        redirectToLoginPage();
    }



    /**
     * Reset the initial value.
     *
     * @return void
     */
    public void reset() {
        Logcat.d("invoked.");

        preference.putBoolean("is_login", false);
        preference.putString("notify_url", "");
        // Zeroes the launcher badge; any exception from the Badge helper is printed and ignored.
        Badge badger = new Badge(getApplicationContext());
        try {
            badger.setCount(0);
        } catch (Exception ce) {
            ce.printStackTrace();
        }
    }

    /**
     * Plain string concatenation with no slash handling. A null uri returns the stored base
     * itself, and a base stored with a trailing slash gives a double slash before the path.
     */
    public String urlFor(String uri) {
        String domain = preference.getString("full_server_url");
        if (uri == null) {
            return domain;
        } else {
            return domain + uri;
        }
    }




    /**
     * Remember the download and start it once the storage permission is granted.
     *
     * @return void
     */
    public void requestDownload(String url, String contentDisposition) {
        DOWNLOAD_URL = url;
        DOWNLOAD_CONTENT_DISPOSITION = contentDisposition;

        // Devices below Marshmallow grant permissions at install time, so the download can start
        // right away.
        if (this.device.isLessMarshmallow() == true) {
            startDownload();
        } else {
            // The answer arrives in onRequestPermissionsResult, which starts the download or
            // clears the stored fields.
            this.device.requireStoragePermission(this, REQUIRE_PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_DOWNLOADER);
        }
    }



    public void startDownload() {
        Downloader downloader = new Downloader(this.getApplicationContext());
        // The session id goes to Downloader as a sessionid cookie. The finished file is opened by
        // attachmentDownloadCompleteReceive only while the activity is started.
        downloader.setCookie("sessionid", this.GO_SESSION_ID);
        downloader.setContentDisposition(DOWNLOAD_CONTENT_DISPOSITION);
        downloader.getFile(this, DOWNLOAD_URL);

    }


    /**
     * Request the current position and report it to the given WebFragment.
     *
     * @param wfragment WebFragment The callback object of current WebFragment
     * @param callbackId The callback ID of the current WebFragment
     */
    public void getCurrentPosition(WebFragment wfragment, String callbackId) {
        // The fragment and callback are stored so that the listener, and a permission result
        // arriving later, can reach them.
        GEOLOCATION_WF = wfragment;
        GEOLOCATION_CALLBACK = (callbackId == null) ? GEOLOCATION_CALLBACK : callbackId;

        if (this.device.isLessMarshmallow() == false) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                // The request goes out and this call ends; the permission result is passed on to
                // GEOLOCATION_WF.
                device.requireGeolocationPermission(this, REQUIRE_PERMISSION_GEOLOCATION);
                return;
            }
        }

        if (lm == null) {
            lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // The network provider is preferred over GPS. The arguments are the minimum time in
        // milliseconds and the minimum distance in metres between updates, and updates continue
        // until stopRequestPosition removes them.
        if (network_enabled) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 1, mLocationListener);
        } else if (gps_enabled) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 200, 1, mLocationListener);
        } else {
            // With neither provider enabled, the callback gets an empty object "{}" right away.
            GEOLOCATION_WF.onGetLocationSuccess(GEOLOCATION_CALLBACK, "{}");

        }

        // A cached fix, network first and then GPS, is delivered at once so the page need not wait
        // for the first update; the listener may then fire again for each update.
        if (network_enabled || gps_enabled) {
            // Got last know location. In some rare situation this can be null.
            Location lastKnownLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // If minimal location fetched.
            if (lastKnownLocation == null) {
                // Try a GPS location
                lastKnownLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            // Fired the callback
            if (lastKnownLocation != null) {
                mLocationListener.onLocationChanged(lastKnownLocation);
            }
        }
    }



    // Define a listener that responds to location updates
    private final LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            /**
             * Assemble the mock position object. This object is equivalent to the
             * HTML5 Geolocation.getCurrentPostion object.
             */
            String pos = "{" +
                    "coords:{" +
                    "latitude:'" + location.getLatitude() + "'," +
                    "longitude:'" + location.getLongitude() + "'," +
                    "accuracy:'" + location.getAccuracy() + "'," +
                    "altitude:'" + location.getAltitude() + "'," +
                    "altitudeAccuracy:null," +
                    "speed:'" + location.getSpeed() + "'" +
                    "}," +
                    "timestamp:" + location.getTime() +
                    "}";

            /**
             * response the current location.
             */
            Logcat.d("Location: " + pos);
            // Reports to the fragment and callback stored by the latest getCurrentPosition call.
            GEOLOCATION_WF.onGetLocationSuccess(GEOLOCATION_CALLBACK, pos);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logcat.d("status: " + status);
        }

        public void onProviderEnabled(String provider) {
            Logcat.d("Enabled provider");
        }

        public void onProviderDisabled(String provider) {
            Logcat.d("Disabled provider");
        }
    };




    public void stopRequestPosition() {

        // On Marshmallow and later, updates are removed only while location permission is granted;
        // without it the method returns early.
        if (this.device.isLessMarshmallow() == true) {

        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            } else {
                return;
            }
        }

        if (lm != null) {
            lm.removeUpdates(mLocationListener);
        }
    }



    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int).
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission that needs to store files on the device.
        Logcat.d("On Request Permissions Result");
        // Dispatches on the request code; codes not listed here go to the superclass.
        switch (requestCode) {
            // This request code needs no handling here
            case GoConfig.REQUIRE_PERMISSION_WRITE_EXTERNAL_STORAGE:
                // Results for the GoConfig storage code are deliberately ignored here.
                break;
            // Permission for onRequestPermissionsResult callback
            case REQUIRE_PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_DOWNLOADER:

                Logcat.d("On Request Permissions Result, request code: REQUIRE_PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_DOWNLOADER");

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startDownload();
                } else {
                    // permission denied
                    DOWNLOAD_URL = "";
                    DOWNLOAD_CONTENT_DISPOSITION = "";
                    Toast.makeText(this, R.string.permission_denied_to_write_storage, Toast.LENGTH_SHORT).show();
                }

                break;
            case REQUIRE_PERMISSION_CAMERA_TEMP_FOLDER:
                Logcat.d("On Request Permissions Result, request code: REQUIRE_PERMISSION_CAMERA_TEMP_FOLDER");

                // The fragment set through setFragment handles the camera temp folder result
                // itself.
                CURRENT_WF.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case REQUIRE_PERMISSION_GEOLOCATION:
                Logcat.d("On Request Permissions Result, request code: REQUIRE_PERMISSION_GEOLOCATION");

                GEOLOCATION_WF.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case REQUIRE_PERMISSION_CAMERA_AND_STORAGE:
                Logcat.d("On Request Permissions Result, request code: REQUIRE_PERMISSION_CAMERA_AND_STORAGE");

                // All requested permissions must be granted. An empty result array counts as
                // granted, because the loop never runs.
                boolean isAllGranted = true;

                //判断是否所有的权限都已经授予了
                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }

                if (isAllGranted) {
                    Logcat.d("REQUIRE_PERMISSION_CAMERA_AND_STORAGE granted");
                    CURRENT_WF.startChooserActivity();
                } else {
                    Logcat.d("REQUIRE_PERMISSION_CAMERA_AND_STORAGE NOT granted");
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void setFragment(WebFragment wfragment) {
        // Set the link of active fragment
        CURRENT_WF = wfragment;
    }


    public void onTokenRegisterSuccess(String token) {
        Logcat.d("onTokenRegisterSuccess: " + token);
        // Acts only when the token differs from the stored one, so a repeated delivery of the same
        // token posts nothing.
        if (preference.getString("go_token").equals(token) == false) {
            preference.putString("go_token", token);
            // While logged out the token is only stored; onLoginSuccess sends it later through
            // registerToken.
            if (isLogin() == true) { // Already Login
                Logcat.d("onTokenRegisterSuccess::registerToken ");
                registerToken();
            } else {
                Logcat.d("onTokenRegisterSuccess::No registerToken ");
            }
        }
    }

    public String getLanguage() {
        return device.getLanguage();
    }

    public void savePreferenceVar(String key, String value) {
        Logcat.d("savePreferenceVar, name = " + key);
        preference.putString(key, value);
    }

    public String getPreferenceVar(String key) {
        return preference.getString(key);
    }

    /**
     * Registering, downloading and the unregister request all read these fields afterwards.
     */
    public void setSession(String sessionid, String expire) {
        GO_SESSION_ID = sessionid;
        GO_SESSION_EXPIRE = expire;
    }

    public void setBadge(String number) {
        Logcat.d("Set Badge is called..." + number);
        // Set badge to application icon
        if (ShortcutBadger.isBadgeCounterSupported(this.getApplicationContext())) {
            Logcat.d("ShortCut Badger is supported...");
            // Integer.parseInt throws NumberFormatException for text that is not a number, and it
            // is not caught here.
            ShortcutBadger.applyCount(this.getApplicationContext(), Integer.parseInt(number));
        }
    }

    /**
     * Called when the server login success.
     * Store the login status, register the token and open the EIP.
     *
     * @return void
     */
    public void onLoginSuccess() {
        // Unlike threadHandler, this path also posts the token. The worker reads GO_SESSION_ID
        // when it runs, so setSession should come before this call.
        preference.putBoolean("is_login", true);
        registerToken();
        redirectToEIP();
    }



    /**
     * Register the FCM Token to the server.
     * Submit the token and device information to the server.
     *
     * @return void
     */
    public void registerToken() {
        Logcat.d("Register Token To Server");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Step 1: Post Server
                JSONObject postData = new JSONObject();
                try {
                    // The body carries the platform, the current session id, the stored FCM token,
                    // the device name and uuid, and a fixed version value.
                    postData.put("system", "Android");
                    postData.put("sessionid", GO_SESSION_ID);
                    postData.put("token", preference.getString("go_token"));
                    postData.put("device", device.getName());
                    postData.put("uuid", device.getUuid());
                    postData.put("version", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Step 2: Connect Online and Post it to server
                String query = urlFor("/api/go/register");
                HttpConnectionRequest httpConnectionRequest = new HttpConnectionRequest(query);
                try {
                    httpConnectionRequest.sendPost(postData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        Logcat.d("Back Pressed");
        // When the WebFragment reports that it closed a popup, the back press is consumed;
        // otherwise the default back handling runs.
        if (GO_FRAGMENT instanceof WebFragment && ((WebFragment) GO_FRAGMENT).closePopup() == true) {
            Logcat.d("Back Pressed Close Popup");
        } else {
            Logcat.d("Back Pressed Super");
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Register message receiver to catch the token from PushNotification service.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("GoToken"));
        registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unRegister message receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unregisterReceiver(attachmentDownloadCompleteReceive);
    }

    /**
     * Local broadcast manager.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Assumes the broadcast carries extras with a token entry; getExtras on an intent
            // without extras returns null.
            String token = intent.getExtras().getString("token");
            Logcat.d("Received local message with token: " + token);
            onTokenRegisterSuccess(token);
        }
    };


    /**
     * attachment download Receiver is broadcast receiver
     * which will receive the broadcast whether any download is completed
     */
    private BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                Logcat.d("attachmentDownloadCompleteReceive" );

                //get the download ID
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };



    /** Open the downloaded file with the given download ID */

    private void openDownloadedAttachment(final Context context, final long downloadId) {

        Logcat.d("openDownloadedAttachment..." );

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An empty cursor, meaning the id is unknown, opens nothing, and the cursor is closed
        // below in both cases.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            Uri attachmentUri = null;
            // From API 29 the DownloadManager content URI is used; older releases parse the local
            // URI column, which can be null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

                attachmentUri = downloadManager.getUriForDownloadedFile(downloadId);

            } else {

                attachmentUri = (downloadLocalUri != null) ? Uri.parse(downloadLocalUri) : null;

            }

            Logcat.d("downloadUri..." + attachmentUri);
            String attachmentMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            // Only a successful download that has a usable URI is opened.
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL && attachmentUri != null) {
                // If there is a downloaded file, continue
                openDownloadedAttachment(context, attachmentUri, attachmentMimeType);
            }
        }
        cursor.close();
    }

    /** Open the download URI with the download mime-type */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {

        Logcat.d("openDownloadedAttachment attachmentUri..." + attachmentUri);

        if(attachmentUri!=null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                attachmentUri = GenericFileProvider.getUriForFile(context, "com.dravenex.apps.goproject.provider", file);

            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // NEW_TASK is needed because the context may come from a receiver rather than an
            // activity; the read grant lets the viewer app open the content URI.
            openAttachmentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                // When no installed app handles this MIME type, a toast is shown instead of a
                // crash.
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }
        }

    }
}
