package cloud.torviria.muhammadayyub;

import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and reports it through its FeedbackInterface on the
 * main thread. A cancelled task reports nothing.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /**
     * Receives what an InfoTask found.
     */
    public interface FeedbackInterface {
        /**
         * The metadata read, or TrackMetadata.empty() when nothing could be read.
         */
        void updateTrackInfo(TrackMetadata metadata);

        /**
         * The address whose status page was not the page expected; called before
         * updateTrackInfo.
         */
        void badHtml(String data);
    }

    protected final FeedbackInterface feedback;

    public InfoTask(FeedbackInterface feedback) {
        this.feedback = feedback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (feedback != null) {
            feedback.updateTrackInfo(metadata != null ? metadata : TrackMetadata.empty());
        }
    }
}
