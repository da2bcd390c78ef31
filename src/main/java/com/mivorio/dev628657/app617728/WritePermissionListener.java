/*
 * Handles the rationale dialog shown before the storage permission request. OK sends the request
 * with the activity's pendingRequestCode, so the result reaches onRequestPermissionsResult; Cancel
 * does nothing.
 */
package com.mivorio.dev628657.app617728;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class WritePermissionListener implements
        DialogInterface.OnClickListener {

    final Gallery91525 activity;

    WritePermissionListener(Gallery91525 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(activity, permissions, activity.pendingRequestCode);
        }
    }
}
