package cloud.torviria.muhammadayyub;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, the /7.html page beside the stream, whose body is one
 * line "currentListeners,online,peakListeners,maxListeners,listenerLimit,bitrate,title" (the
 * title may itself hold commas). A page of any other form is reported through badHtml with the
 * stream's address, then TrackMetadata.empty() is reported.
 */
public class StreamInfoTask extends InfoTask<String> {

    private String badAddress;

    public StreamInfoTask(FeedbackInterface feedback) {
        super(feedback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String streamUri = params[0];
        String page;
        try {
            page = readPage(statusPageUrl(streamUri));
        } catch (IOException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        }

        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            badAddress = streamUri;
            return TrackMetadata.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (badAddress != null && feedback != null) {
            feedback.badHtml(badAddress);
        }
        super.onPostExecute(metadata);
    }

    /**
     * "http://host:8000/stream" gives "http://host:8000/7.html".
     */
    private static String statusPageUrl(String streamUri) {
        Uri uri = Uri.parse(streamUri);
        return uri.buildUpon().encodedPath("/7.html").query(null).fragment(null).build().toString();
    }

    private static String readPage(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Stream servers send the status page, not the stream, to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The page is one short line; more than 64 KB is not a status page.
            while ((count = in.read(buffer)) != -1 && out.size() < 65536) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The metadata on the page, or null when the page does not hold the status line.
     */
    static TrackMetadata parse(String page) {
        // Drops the tags around the line and decodes entities such as &amp; in the title.
        String line = Html.fromHtml(page).toString().trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.listenerLimit = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
