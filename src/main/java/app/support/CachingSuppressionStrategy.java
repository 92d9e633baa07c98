/*
 * Records suppressed exceptions next to the target throwable instead of on it, in a shared map
 * keyed by weak references to the targets. On every call, keys whose throwables have been
 * collected are first purged through the reference queue.
 */
package app.support;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public final class CachingSuppressionStrategy extends SuppressionStrategy {
    public final ThrowableRefStore store = new ThrowableRefStore();

    @Override
    public final void addSuppressed(Throwable target, Throwable suppressed) {
        // Self-suppression and a null suppressed exception are rejected before anything is stored.
        if (suppressed == target) {
            throw new IllegalArgumentException("Self suppression is not allowed.", suppressed);
        } else if (suppressed == null) {
            throw new NullPointerException("The suppressed exception cannot be null.");
        } else {
            ThrowableRefStore refStore = this.store;
            ConcurrentHashMap<ThrowableKey, List<Throwable>> suppressedMap = refStore.suppressedMap;
            ReferenceQueue<Throwable> referenceQueue = refStore.referenceQueue;
            // Drop entries whose throwables have already been collected
            for (Reference ref = referenceQueue.poll(); ref != null; ref = referenceQueue.poll()) {
                suppressedMap.remove(ref);
            }
            // The lookup key has no queue because equality depends only on the referent. Only a
            // key that is actually stored is registered with the queue.
            List list = this.store.suppressedMap.get(new ThrowableKey(target, null));
            if (list == null) {
                // A Vector synchronizes appends from threads adding to the same target at once.
                Vector newList = new Vector<>(2);
                // If another thread stored a list first, putIfAbsent returns it, so both threads
                // append to that one list.
                List existing = this.store.suppressedMap.putIfAbsent(new ThrowableKey(target, this.store.referenceQueue), newList);
                list = existing != null ? existing : newList;
            }

            list.add(suppressed);
        }
    }
}
