package cloud.torviria.muhammadayyub;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a fresh one on every call, so PendingIntents that
 * differ only in their extras are never taken for one another.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
