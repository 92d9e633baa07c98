/*
 * Abstraction over how a suppressed exception is attached to its target.
 */
package app.support;

public abstract class SuppressionStrategy {
    public abstract void addSuppressed(Throwable target, Throwable suppressed);
}
