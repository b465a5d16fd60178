/*
 * Stand-in for the template library's ImageCaptureHelper, which no package registry serves: the
 * members that HplusImageCaptureHelper and WebFragment use. It makes a real temporary image file
 * in the public Pictures folder and shares it through GenericFileProvider, so that a camera app
 * can write the photo there.
 */
package com.robotemplates.webviewapp.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dravenex.apps.goproject.utility.GenericFileProvider;

import java.io.File;
import java.io.IOException;

public class ImageCaptureHelper {
    private static final String AUTHORITY = "com.dravenex.apps.goproject.provider";

    private Context mContext;
    private File mImageFile;
    private Uri mImageUri;

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Creates a new temporary image file and returns a camera intent that writes to it, or null
     * when the file cannot be created.
     */
    public Intent createImageCaptureIntent() {
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            mImageFile = File.createTempFile("IMG_", ".jpg", dir);
            mImageUri = GenericFileProvider.getUriForFile(mContext, AUTHORITY, mImageFile);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            mImageFile = null;
            mImageUri = null;
            return null;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * The URI of the last temporary image file. With onlyIfCaptured, null unless a photo was
     * written to it.
     */
    public Uri getCapturedImageUri(boolean onlyIfCaptured) {
        if (onlyIfCaptured && (mImageFile == null || mImageFile.length() == 0)) {
            return null;
        }
        return mImageUri;
    }
}
