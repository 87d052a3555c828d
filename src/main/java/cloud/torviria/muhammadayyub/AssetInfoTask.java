package cloud.torviria.muhammadayyub;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata (title and bitrate) of an audio file packed in the app's assets, from its
 * AssetFileDescriptor, and closes the descriptor.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(FeedbackInterface feedback) {
        super(feedback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A file that could be read counts as online; its bitrate is given in kbit/s, as a stream
     * server gives it.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata =
                new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        metadata.online = 1;
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            try {
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                metadata.bitrate = 0;
            }
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
