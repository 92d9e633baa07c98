/*
 * Checks two support pieces: the strategies that attach a suppressed throwable to another, and the
 * factory behind ExecutorHolder. The caching strategy keeps suppressed throwables in its own
 * store, with one list per target instance, and leaves the target's getSuppressed empty. The
 * direct strategy adds to the target itself. The executor test checks that the single-thread
 * executor runs tasks one after another on one thread.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SupportTest {

    /** A throwable that equals every other, so only identity tells two apart. */
    static final class Same extends Exception {
        @Override public boolean equals(Object o) { return o instanceof Same; }
        @Override public int hashCode() { return 1; }
    }

    @Test
    public void suppressedThrowablesAreKeptPerTargetInstance() {
        CachingSuppressionStrategy strategy = new CachingSuppressionStrategy();
        // first and second are equal under equals, so if the store matched keys by equals, c would
        // land in first's list.
        Same first = new Same();
        Same second = new Same();
        Exception a = new Exception("a");
        Exception b = new Exception("b");
        Exception c = new Exception("c");
        strategy.addSuppressed(first, a);
        strategy.addSuppressed(first, b);
        strategy.addSuppressed(second, c);

        // A fresh ThrowableKey for the same instance finds each list, in the order the throwables
        // were added, while the equal second gets a separate list.
        assertEquals(List.of(a, b), strategy.store.suppressedMap.get(new ThrowableKey(first, null)));
        assertEquals(List.of(c), strategy.store.suppressedMap.get(new ThrowableKey(second, null)));
        // The caching strategy leaves the target's own suppressed array untouched.
        assertEquals(0, first.getSuppressed().length);

        try {
            // Suppressing a throwable into itself must throw IllegalArgumentException, the same
            // rule Throwable.addSuppressed keeps.
            strategy.addSuppressed(first, first);
            fail("self suppression");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A null suppressed throwable must throw NullPointerException.
            strategy.addSuppressed(first, null);
            fail("null suppressed");
        } catch (NullPointerException expected) {
        }

        // The direct strategy goes through the target itself, so c now shows in first's
        // getSuppressed.
        new DirectSuppressionStrategy().addSuppressed(first, c);
        assertArrayEquals(new Throwable[] {c}, first.getSuppressed());
    }

    @Test
    public void singleThreadExecutorRunsTasksInOrderOnOneThread() throws Exception {
        // The lists are synchronized because tasks add to them from the worker thread.
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        // The thread factory records every thread it makes, and a single-thread executor should
        // ask for exactly one.
        ExecutorService executor = ExecutorHolder.factory.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r);
            threads.add(thread);
            return thread;
        });
        for (int i = 0; i < 20; i++) {
            int task = i;
            executor.execute(() -> ran.add(task));
        }
        executor.shutdown();
        // shutdown still lets queued tasks finish, and awaitTermination returning true within 5
        // seconds means all 20 ran.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(20, ran.size());
        for (int i = 0; i < 20; i++) {
            // Each position holding its own index means the tasks ran in the order they were
            // submitted.
            assertEquals(i, (int) ran.get(i));
        }
        assertEquals(1, threads.size());
    }
}
