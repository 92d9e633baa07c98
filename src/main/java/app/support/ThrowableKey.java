/*
 * Weak map key for a throwable. It keeps the identity hash taken at construction, so its hash
 * stays stable after the referent is collected, and it compares by referent identity.
 */
package app.support;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public final class ThrowableKey extends WeakReference<Throwable> {
    public final int identityHash;

    // Keys are equal only when they refer to the very same throwable instance
    @Override
    public final boolean equals(Object obj) {
        if (obj != null && obj.getClass() == ThrowableKey.class) {
            if (this == obj) {
                return true;
            } else {
                ThrowableKey other = (ThrowableKey) obj;
                // Equal hashes alone are not enough; both keys must point at the same live
                // instance. A cleared key still equals itself through the identity check above,
                // which lets the purge loop remove it.
                return this.identityHash == other.identityHash && this.get() == other.get();
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.identityHash;
    }

    public ThrowableKey(Throwable throwable, ReferenceQueue<Throwable> referenceQueue) {
        super(throwable, referenceQueue);
        if (throwable == null) {
            throw new NullPointerException("The referent cannot be null");
        } else {
            // Uses the identity hash rather than hashCode, so throwables that override hashCode
            // still hash by instance.
            this.identityHash = System.identityHashCode(throwable);
        }
    }
}
