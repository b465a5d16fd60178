/*
 * Sends one GET or POST request to a stored URL and keeps the response body as text. The
 * constructor or setRequestUrl sets the URL and the SSL flag. sendGet or sendPost then open a new
 * connection, store it in con, read the whole body into RESPONSE_TEXT and log each step.
 * getResponseText and getCookie only read what the latest send left behind, so call them after one
 * of the send methods.
 */
package com.dravenex.apps.goproject.service;

import com.dravenex.apps.goproject.utility.Logcat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpConnectionRequest {

    private static final String TAG = HttpConnectionRequest.class.getSimpleName();

    /** Public **/
    public HttpURLConnection con;
    public String REQUEST_URL = "";
    public boolean IS_SSL = true;

    public String RESPONSE_TEXT = "";

    /** Private **/
    private final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36";

    public HttpConnectionRequest(String url) {
        setRequestUrl(url);
    }

    public void setRequestUrl(String url) {
        REQUEST_URL = url;
        if (url.indexOf("https://") >= 0) {
            IS_SSL = true;
        } else {
            IS_SSL = false;
        }
    }

    public void enableSSL() {
        IS_SSL = true;
    }
    public void disableSSL() {
        IS_SSL = false;
    }
    public boolean isSSL() {
        return IS_SSL;
    }

    public String getResponseText() { return RESPONSE_TEXT; }

    public void sendGet() throws Exception {

        URL url = new URL(REQUEST_URL);

        con = null;
        // IS_SSL must agree with the URL's scheme: a plain http URL does not open an
        // HttpsURLConnection, so the cast in this branch would throw ClassCastException.
        if (IS_SSL) {
            con = (HttpsURLConnection) url.openConnection();
        } else {
            con = (HttpURLConnection) url.openConnection();
        }

        // optional default is GET
        con.setRequestMethod("GET");

        //add request header
        con.setRequestProperty("User-Agent", USER_AGENT);

        Logcat.d("Sending 'GET' request to URL : " + REQUEST_URL);
        // getResponseCode is what sends the request. For an error status such as 404,
        // getInputStream below throws an IOException, which leaves sendGet with RESPONSE_TEXT
        // unchanged.
        Logcat.d("Response Code : " + con.getResponseCode());

        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        // readLine drops line terminators, so a body of "a\nb" is stored as "ab". The bytes are
        // decoded with the platform default charset.
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        RESPONSE_TEXT = response.toString();
        //print result
        Logcat.d("Response Data : " + RESPONSE_TEXT);

    }

    public void sendPost(JSONObject postJson) throws Exception {

        URL url = new URL(REQUEST_URL);

        con = null;
        if (IS_SSL) {
            con = (HttpsURLConnection) url.openConnection();
        } else {
            con = (HttpURLConnection) url.openConnection();
        }

        con.setRequestMethod("POST");

        //add request header
        con.setRequestProperty("User-Agent", USER_AGENT);
        con.setRequestProperty("Content-Type","application/json");

        Logcat.d("Sending 'POST' request to URL : " + REQUEST_URL);
        Logcat.d("Post parameters : " + postJson.toString());

        // Send POST request
        con.setDoOutput(true);
        // setDoOutput(true) must come before getOutputStream. The stream is closed before
        // getResponseCode so the full JSON body is written before the response is read.
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        // The JSON text is sent as UTF-8.
        wr.write(postJson.toString().getBytes("UTF-8"));
        wr.flush();
        wr.close();

        Logcat.d("Response Code : " + con.getResponseCode());

        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        RESPONSE_TEXT = response.toString();
        //print result
        Logcat.d("Response Data : " + RESPONSE_TEXT);

    }

    /**
     * Copies each Set-Cookie header value from the last sendGet or sendPost into a new list, which
     * is empty when there is no such header. Before any send, con is null and this call throws
     * NullPointerException.
     */
    public ArrayList<String> getCookie() {

        Logcat.d("Get Cookie");

        ArrayList<String> cookies = new ArrayList<String>();

        Map<String, List<String>> headerFields = con.getHeaderFields();
        List<String> cookiesHeader = headerFields.get("Set-Cookie");

        if(cookiesHeader != null) {
            Logcat.d("Cookie Header not null ");
            try {
                for (String cookie : cookiesHeader) {
                    cookies.add(cookie);
                    Logcat.d("Get Cookie received");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return cookies;

    }

}
