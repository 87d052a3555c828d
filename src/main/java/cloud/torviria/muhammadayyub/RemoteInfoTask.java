/*
 * Reads a remote file's title and bitrate through MediaMetadataRetriever, using AssetInfoTask's
 * reader. Any runtime failure yields TrackMetadata.empty(), and the finally block releases the
 * retriever on both paths.
 */
package cloud.torviria.muhammadayyub;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote audio file's own metadata (title and bitrate) from its address.
 */
public class RemoteInfoTask extends InfoTask<String> {

    public RemoteInfoTask(FeedbackInterface feedback) {
        super(feedback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes request headers for a network address; the map is empty, so no
            // extra headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return AssetInfoTask.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            AssetInfoTask.release(retriever);
        }
    }
}
