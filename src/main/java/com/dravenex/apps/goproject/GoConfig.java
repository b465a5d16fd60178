/*
 * Holds app-wide constants read by other classes: URL path suffixes, names for values stored in
 * preferences and handed to web pages, cookie keys, permission request codes and Handler message
 * codes. LoginFragment uses the preference names to build the data it injects into the login page,
 * and its handler matches the message codes. APP_NAME and mRequestCodeFilePicker are not final and
 * can be reassigned at run time; every other field is a compile-time constant.
 */
package com.dravenex.apps.goproject;

public class GoConfig {
    /**
     * Copies BuildConfig.DEBUG, so it is false in this release build.
     */
    public static final boolean LOGS = BuildConfig.DEBUG;
    public static String APP_NAME = "GoProject+";
    public static final String API_VERSION = "2";
    public static final String URL_DEFAULT_DIRECTORY = "/projectplus";
    public static final String URL_DEFAULT_HOMEPAGE = "/mobile/index.php";
    public static final String URL_SUFFIX_CHECK = "/api/go/check";
    public static final String URL_SUFFIX_LOGIN = "/api/go/login";
    public static final String URL_SUFFIX_REGISTER_TOKEN = "/api/go/register";
    public static final String URL_SUFFIX_UNREGISTER = "/api/go/unregister";
    public static final String URL_FLAG_LOGIN = "/login.php";
    public static final String URL_FLAG_LOGOUT = "/logout.php";
    /**
     * Names under which values are kept through GoActivity's preference methods; several are read
     * back by LoginFragment and passed to the login page's Device.data.
     */
    public static final String NAME_GO_USERNAME = "go_username";
    public static final String NAME_GO_PASSWORD = "go_password";
    public static final String NAME_GO_REGISTERED = "go_registered";
    public static final String NAME_GO_RESET_PASSWORD = "go_reset_password";
    public static final String NAME_GO_CERTIFICATION = "go_certification";
    public static final String NAME_GO_MODEL = "go_model";
    public static final String NAME_GO_TOKEN = "go_token";
    public static final String NAME_GO_LANGUAGE = "go_language";
    public static final String NAME_GO_LOCALE = "go_locale";
    public static final String NAME_GO_GID = "go_gid";
    public static final String NAME_UUID = "go_uuid";
    public static final String KEY_PREF_LANG = "lang";
    public static final String KEY_PREF_FULL_SERVER_URL = "full_server_url";
    public static final String KEY_PREF_DISPLAY_SERVER_URL = "display_server_url";
    public static final String KEY_PREF_IS_LOGIN = "is_login";
    public static final String KEY_MAIN_COOKIE_NAME = "sessionid";
    public static final String KEY_MAIN_COOKIE_DOMAIN = "cookie_domain";
    public static final String KEY_MAIN_COOKIE_EXPIRE = "expire";
    public static final String GOOGLE_PROJECT_ID = "400944870695";
    public static final String KEY_WEBVIEW_START_PAGE = "start_page";
    /**
     * Request codes 1 to 6 are distinct, so a permission result can be matched back to the request
     * that raised it.
     */
    public static final int REQUIRE_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    public static final int REQUIRE_PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_DOWNLOADER = 2;
    public static final int REQUIRE_PERMISSION_CAMERA_TEMP_FOLDER = 3;
    public static final int REQUIRE_PERMISSION_GEOLOCATION = 4;
    public static final int REQUIRE_PERMISSION_CAMERA = 5;
    public static final int REQUIRE_PERMISSION_CAMERA_AND_STORAGE = 6;

    /**
     * Derived as 6 * 8571 = 51426, well clear of the permission codes 1 to 6; because it is not
     * final, other code may change it.
     */
    public static int mRequestCodeFilePicker = REQUIRE_PERMISSION_CAMERA_AND_STORAGE * 8571;

    /**
     * Values for Message.what; LoginFragment's handler acts only on MSG_RUN_JAVASCRIPT (3) and
     * passes the others to the default handling.
     */
    public static final int MSG_RESPONSE_LOGIN_SUCCESS = 1;
    public static final int MSG_RESPONSE_LOGIN_ERROR = 2;
    public static final int MSG_RUN_JAVASCRIPT = 3;
    public static final int MSG_GET_CURRENT_POSITION = 4;
    public static final int MSG_STOP_REQUEST_POSITION = 5;
    public static final int MSG_SET_BADGE = 6;

}
