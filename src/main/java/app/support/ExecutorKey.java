/*
 * Empty type accepted by the ExecutorFactory constructor.
 */
package app.support;

public final class ExecutorKey {
}
