/*
 * Holds a Context and offers it as a ContextSource.
 */
package app.support;

import android.content.Context;

public final class ContextProvider implements ContextSource {
    public final Context context;

    public ContextProvider(Context context) {
        this.context = context;
    }
}
