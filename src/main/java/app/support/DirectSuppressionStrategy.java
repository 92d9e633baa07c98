/*
 * Attaches suppressed exceptions directly through Throwable.addSuppressed.
 */
package app.support;

public final class DirectSuppressionStrategy extends SuppressionStrategy {
    @Override
    public final void addSuppressed(Throwable target, Throwable suppressed) {
        target.addSuppressed(suppressed);
    }
}
