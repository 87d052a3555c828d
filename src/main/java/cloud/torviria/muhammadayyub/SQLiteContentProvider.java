/*
 * Abstract ContentProvider base with a per-thread Boolean transaction flag.
 */
package cloud.torviria.muhammadayyub;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
