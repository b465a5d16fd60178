/*
 * Downloads files from http or https URLs through the system DownloadManager into the public
 * Downloads folder, and opens finished downloads in a viewer app. The file name is kept in
 * FILENAME between calls, so setContentDisposition must run before getFile: it clears any name
 * left by an earlier download, and without it getFile reads a null name. getFile falls back to the
 * URL's last path segment, URL-decodes the name and strips any directory part. Opening looks a
 * download up by id, converts file URIs through GenericFileProvider and starts an ACTION_VIEW
 * intent.
 */
package com.dravenex.apps.goproject.plugin;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dravenex.apps.goproject.R;
import com.dravenex.apps.goproject.utility.GenericFileProvider;
import com.dravenex.apps.goproject.utility.Logcat;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Downloader {
    private Context context;
    /**
     * Sent as the Cookie header of every download; set through setCookie.
     */
    private String COOKIE;
    private String FILENAME;

    public Downloader(Context context){
        this.context = context;
    }

    public void setCookie(String COOKIE_KEY, String COOKIE_VALUE){
        this.COOKIE = COOKIE_KEY + "=" + COOKIE_VALUE;
    }

    /**
     * Splits on "; " and keeps only the filename*=UTF-8'' form: for "attachment;
     * filename*=UTF-8''report%20v2.pdf" it stores "report%20v2.pdf", which getFile decodes later.
     * A plain filename="..." parameter is ignored and leaves the name empty.
     */
    public void setContentDisposition(String contentDisposition){
        FILENAME = "";
        if(contentDisposition != null && !contentDisposition.isEmpty()){
            String[] contentDispositions = contentDisposition.split("; ");
            for(int i=0; i<contentDispositions.length;i++){
                if(contentDispositions[i].indexOf("filename*=UTF-8''")>=0){
                    FILENAME = contentDispositions[i].replace("filename*=UTF-8''", "");
                    break;
                }
            }
        }
    }

    public String parseFileName(String url){
        String fileName = "";

        if(!url.isEmpty()){
            String[] urls = url.split("/");
            if(urls.length > 1){
                fileName = urls[urls.length - 1];
            }
        }

        return fileName;
    }

    public void getFile(Activity activity, String url){
        if(FILENAME.isEmpty()){
            FILENAME = parseFileName(url);
        }

        try {
            // Decoding also turns "+" into a space. A malformed escape throws
            // IllegalArgumentException, which is ignored, so the name stays as it was.
            FILENAME = URLDecoder.decode(FILENAME, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) { }
        // Runs after decoding so that encoded separators are stripped too: "..%2Fx" decodes to
        // "../x" and leaves "x".
        FILENAME = baseName(FILENAME);

        Uri source = Uri.parse(url);

        String scheme = source.getScheme();
        // Other schemes, or a URL without one, are ignored: there is no download and no toast.
        if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
            DownloadManager.Request request = new DownloadManager.Request(source);

            request.addRequestHeader("Cookie", COOKIE);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, FILENAME);
            // Overrides the hidden visibility set above; the last call wins, so a completion
            // notification is shown.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The MIME type comes from the URL's extension, not from FILENAME, and may be null.
            request.setMimeType(getMimeType(source.toString()));
            request.setTitle(FILENAME);
            request.allowScanningByMediaScanner();

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);

            Toast.makeText(context, R.string.global_opening, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps what follows the last "/" or "\", so "a\b.txt" gives "b.txt"; "." and ".." become
     * empty.
     */
    private static String baseName(String name) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    /**
     * Returns null when the URL has no extension or MimeTypeMap does not know the extension.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Opens the download only when its status is successful and it has a local URI. An id with no
     * matching row does nothing, and the cursor is closed after the row is read.
     */
    public static void openAttachment(Context context, long attachmentDownloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(attachmentDownloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadFileLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadFileMediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if (status == DownloadManager.STATUS_SUCCESSFUL && downloadFileLocalUri != null) {
                openAttachment(context, Uri.parse(downloadFileLocalUri), downloadFileMediaType);
            }
        }
        cursor.close();
    }

    private static void openAttachment(Context context, Uri attachmentUri, String attachmentType) {
        if (attachmentUri != null) {
            Logcat.d( "Attachment Path " +attachmentUri.getPath());
            if("file".equals(attachmentUri.getScheme())) {
                // The platform rejects file URIs handed to other apps on recent versions, so the
                // URI is rewritten through GenericFileProvider under this authority.
                // FLAG_GRANT_READ_URI_PERMISSION below then lets the viewer read it.
                attachmentUri = GenericFileProvider.getUriForFile(context, "com.dravenex.apps.goproject.provider", new File(attachmentUri.getPath()));
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentType);
            // NEW_TASK is needed because the context may not be an Activity; CLEAR_TASK clears the
            // task the viewer starts in.
            openAttachmentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Acts only while registered with a Context and checks the action itself. The download id
     * defaults to 0 when the extra is missing.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long attachmentDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, attachmentDownloadId);
            }
        }
    };

    /**
     * Same lookup as the static openAttachment, reached from the receiver: it opens only a
     * successful download that has a local URI.
     */
    private void openDownloadedAttachment(final Context context, final long attachmentDownloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(attachmentDownloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                attachmentUri = GenericFileProvider.getUriForFile(context, "com.dravenex.apps.goproject.provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }
        }
    }
}
