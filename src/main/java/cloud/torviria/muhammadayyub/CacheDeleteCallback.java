package cloud.torviria.muhammadayyub;

/**
 * Completion callback for deleting a merged cache file; the result is not acted on.
 */
final class CacheDeleteCallback implements FileDeleteTask.DeleteCallback {

    final AudioCacheService service;
    final String path;

    CacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onResult(boolean successful) {
        // Nothing to do once the merged cache file has been deleted.
    }
}
