package cloud.torviria.muhammadayyub;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
import java.net.URL;

/**
 * Sets an episode as the phone's ringtone, notification sound or alarm sound. Started with the
 * episode (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and the RingtoneManager type
 * (RINGTONE_TYPE); copies the episode (an asset, a local file or a remote file) into the shared
 * folder for that kind of sound, adds it to the MediaStore and makes it the default sound of that
 * type. Broadcasts (locally) SetRingtoneService.RINGTONE_SET when done, SetRingtoneService.ERROR
 * with extra.ERROR_MESSAGE when not.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem audioItem =
                intent.getParcelableExtra("cloud.torviria.muhammadayyub.SetRingtoneService.AUDIO_ITEM");
        String audioFolder =
                intent.getStringExtra("cloud.torviria.muhammadayyub.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("cloud.torviria.muhammadayyub.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            File file = copyToSharedStorage(audioItem, audioFolder, type);
            Uri ringtoneUri = addToMediaStore(file, audioItem, type);
            if (ringtoneUri == null) {
                throw new IOException("MediaStore did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
            result = new Intent("cloud.torviria.muhammadayyub.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent("cloud.torviria.muhammadayyub.SetRingtoneService.ERROR");
            result.putExtra("cloud.torviria.muhammadayyub.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the episode into the shared Ringtones, Notifications or Alarms folder under its own
     * file name, e.g. "http://host/ep/one.mp3" to ".../Ringtones/one.mp3".
     */
    private File copyToSharedStorage(AudioItem audioItem, String audioFolder, int type)
            throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(folderFor(type));
        folder.mkdirs();
        File file = new File(folder, Uri.parse(audioItem.uri).getLastPathSegment());

        InputStream in = openEpisode(audioItem, audioFolder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Assets live under the playlist's folder ("audio" and "a.mp3" give "audio/a.mp3"), local
     * files at their path, remote files at their address.
     */
    private InputStream openEpisode(AudioItem audioItem, String audioFolder) throws IOException {
        if (audioItem.isAsset()) {
            String path = audioFolder == null || audioFolder.isEmpty()
                    ? audioItem.uri : audioFolder + "/" + audioItem.uri;
            return getAssets().open(path);
        } else if (audioItem.isLocalFile()) {
            return new FileInputStream(Uri.parse(audioItem.uri).getPath());
        } else {
            return new URL(audioItem.uri).openStream();
        }
    }

    private Uri addToMediaStore(File file, AudioItem audioItem, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A file set before has a row already; it is replaced by the new one.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path});
        return getContentResolver().insert(contentUri, values);
    }

    private static String folderFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
