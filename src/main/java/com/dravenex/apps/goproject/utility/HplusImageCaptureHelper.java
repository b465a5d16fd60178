/*
 * Offers every installed camera app as its own entry in a chooser, each set to save its photo to
 * the helper's capture URI. setupChooserIntent first calls the inherited createImageCaptureIntent.
 * It then builds one explicit ACTION_IMAGE_CAPTURE intent per matching activity and attaches them
 * all as the chooser's initial intents.
 */
package com.dravenex.apps.goproject.utility;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.robotemplates.webviewapp.utility.ImageCaptureHelper;

import java.util.ArrayList;
import java.util.List;

public class HplusImageCaptureHelper extends ImageCaptureHelper {


    /**
     * Sets up the specified chooser intent with specific intents supported by the camera.
     *
     * @param chooserIntent the chooser intent to set up
     * @param packageManager the current package manager
     */
    public void setupChooserIntent(Intent chooserIntent, PackageManager packageManager) {

        createImageCaptureIntent();

        List<Intent> intents = new ArrayList<Intent>();

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        List<ResolveInfo> listCam = packageManager.queryIntentActivities(cameraIntent, 0);

        for (ResolveInfo res : listCam) {

            final String packageName = res.activityInfo.packageName;

            final Intent intent = new Intent(cameraIntent);
            // Setting both the component and the package pins each copy to one camera activity, so
            // each camera app is listed separately. With no camera apps the array is empty and the
            // chooser gets no extra entries.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);

            // Every copy gets the same URI from getCapturedImageUri(false), so whichever camera is
            // picked writes to the same place.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getCapturedImageUri(false));

            intents.add(intent);
        }

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
    }

}
