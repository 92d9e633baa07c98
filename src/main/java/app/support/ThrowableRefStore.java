/*
 * Shared state for CachingSuppressionStrategy: suppressed lists keyed by weak target keys, plus
 * the queue that reports collected targets.
 */
package app.support;

import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class ThrowableRefStore {
    public final ConcurrentHashMap<ThrowableKey, List<Throwable>> suppressedMap = new ConcurrentHashMap<>(16, 0.75F, 10);
    public final ReferenceQueue<Throwable> referenceQueue = new ReferenceQueue<>();
}
