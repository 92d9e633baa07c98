/*
 * Global ExecutorFactory that can be replaced; volatile, so a replacement is seen by every thread.
 */
package app.support;

public final class ExecutorHolder {
    public static volatile ExecutorFactory factory = new ExecutorFactory(null);
}
