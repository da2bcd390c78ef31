/*
 * Starts SetRingtoneService with the chime track, its asset folder and the ringtone type, then
 * runs the service. Afterwards, through RingtoneManager and the content resolver, it checks that
 * the default ringtone is a MediaStore row flagged as a ringtone under the ringtones directory,
 * holding as many bytes as the asset. Exactly one RINGTONE_SET broadcast, and no ERROR, must have
 * been recorded by the time the service has run.
 */
package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * SetRingtoneService copies a shipped track, registers it and makes it the default sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Counts a stream's bytes one read at a time and closes the stream, so two sources can be
     * compared by size.
     */
    private static int length(InputStream in) throws IOException {
        int length = 0;
        while (in.read() != -1) {
            length++;
        }
        in.close();
        return length;
    }

    @Test
    public void setsAShippedTrackAsTheDefaultRingtone() throws Exception {
        // Both the success and the error actions are recorded, so a failure would appear in the
        // list checked at the end.
        List<String> broadcasts = FileDownloaderTest.listen("com.mivorio.dev628657.app617728.SetRingtoneService.RINGTONE_SET",
                "com.mivorio.dev628657.app617728.SetRingtoneService.ERROR");
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "chime.wav";
        builder.title = "Chime";
        TestHost.app().startService(new Intent(TestHost.app(), SetRingtoneService.class)
                .putExtra("com.mivorio.dev628657.app617728.SetRingtoneService.AUDIO_ITEM", builder.build())
                .putExtra("com.mivorio.dev628657.app617728.SetRingtoneService.AUDIO_FOLDER", "Audio151119")
                .putExtra("com.mivorio.dev628657.app617728.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));

        // The start only queues the intent; the copy and the new default happen here.
        TestHost.runStartedServices();

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(TestHost.app(), RingtoneManager.TYPE_RINGTONE);
        ContentResolver resolver = TestHost.app().getContentResolver();
        // The projection fixes the column order: IS_RINGTONE is column 0 and RELATIVE_PATH is
        // column 1.
        Cursor cursor = resolver.query(uri, new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
        assertTrue(cursor.getString(1).startsWith(Environment.DIRECTORY_RINGTONES));
        cursor.close();
        // Lengths, not contents, are compared, so this only shows that the copy is complete.
        assertEquals(length(TestHost.app().getAssets().open("Audio151119/chime.wav")), length(resolver.openInputStream(uri)));
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
    }
}
