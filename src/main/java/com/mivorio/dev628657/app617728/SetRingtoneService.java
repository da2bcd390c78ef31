/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras, then picks the public directory from the type and the MIME type from the
 * file name. It opens the source, inserts a MediaStore entry and gets an output stream by one of
 * two paths chosen by platform version. It then copies the bytes and sets the entry as the default
 * for the type. Every intent ends in exactly one local broadcast, for success or for error.
 */
package com.mivorio.dev628657.app617728;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset under AUDIO_FOLDER, or a local file) to the public folder for
 * RINGTONE_TYPE, adds it to the MediaStore and makes it the default sound of that type.
 * Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev628657.app617728.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("com.mivorio.dev628657.app617728.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra("com.mivorio.dev628657.app617728.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success broadcast; the catch block replaces it with the error intent.
        Intent result = new Intent("com.mivorio.dev628657.app617728.SetRingtoneService.RINGTONE_SET");
        try {
            // Any type other than notification or alarm goes to the ringtones folder.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last path segment of the item's uri, e.g. "sounds/bell.mp3"
            // gives "bell.mp3"; it names the copy and supplies the extension for the MIME lookup.
            String fileName = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
            // For example, folder "audio" and uri "a.mp3" give the asset path "audio/a.mp3".
            InputStream in = item.isAsset()
                    ? getAssets().open(audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + item.uri : item.uri)
                    : new FileInputStream(Uri.parse(item.uri).getPath());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Only the flag that matches the type is true; a type outside the three sets none of
            // them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the MediaStore places the file in the folder and it is written
                // through the new entry; setting DATA is refused.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the entry cannot be created; out then stays null, and
                // the check below turns that into an IOException.
                out = (uri != null) ? resolver.openOutputStream(uri) : null;
            } else {
                File saveFile = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
                // Creates the public folder when it is absent; if that fails, opening the stream
                // below throws FileNotFoundException, which is an IOException.
                saveFile.getParentFile().mkdirs();
                out = new FileOutputStream(saveFile);
                // Below Android 10 the entry points at the written file through DATA, and the
                // content URI is chosen to match that path.
                values.put(MediaStore.MediaColumns.DATA, saveFile.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(saveFile.getAbsolutePath()), values);
            }
            // The finally block closes both streams whether the copy completes or throws.
            try {
                // Raising here sends the error broadcast instead of setting a missing entry as the
                // default, and the streams are still closed.
                if (uri == null || out == null) {
                    throw new IOException("Unable to add " + fileName + " to the media store");
                }
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1 at the end of the source.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            // Reached only after a full copy; if this call throws SecurityException, the catch
            // turns it into the error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // The error intent carries the exception message, which can be null.
            result = new Intent("com.mivorio.dev628657.app617728.SetRingtoneService.ERROR");
            result.putExtra("com.mivorio.dev628657.app617728.extra.ERROR_MESSAGE", e.getMessage());
        }
        // The category is added after the try block, so the success and error intents both carry
        // it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
