/*
 * Abstract ContentProvider base that holds only a per-thread transaction flag.
 */
package teldedor.burmeseradio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal();

}
