package c.f.a;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Picasso's image-loading executor. Picasso keeps its BitmapHunter (BITMAP_HUNTER below) and its
 * thread factory to its own package, so the hunter's priority and sequence are read by reflection
 * and the threads are made by PicassoThreadFactory.
 */
public class PicassoExecutorService extends ThreadPoolExecutor {

    /** com.squareup.picasso.BitmapHunter, the only kind of task Picasso submits. */
    static final Class<?> BITMAP_HUNTER = hunterClass();

    public PicassoExecutorService() {
        // Core and maximum are equal, so the pool has a fixed size. With the unbounded
        // PriorityBlockingQueue, extra work is queued instead of adding threads. Queued items must
        // be comparable, which submit ensures by wrapping them.
        super(3, 3, 0l, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(), new PicassoThreadFactory());
    }

    // sizes the pool by the kind of connection
    public void adjustThreadCount(final NetworkInfo info) {
        // A null or disconnected network falls back to 3 threads, the same size the constructor
        // sets.
        if (info != null && info.isConnectedOrConnecting()) {
            // Example: LTE gives 3 threads, EDGE 1 and Wi-Fi 4.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            setCorePoolSize(1);
                            setMaximumPoolSize(1);
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            setCorePoolSize(2);
                            setMaximumPoolSize(2);
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            setCorePoolSize(3);
                            setMaximumPoolSize(3);
                            break;
                        default:
                            setCorePoolSize(3);
                            setMaximumPoolSize(3);
                            break;
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                    setCorePoolSize(4);
                    setMaximumPoolSize(4);
                    break;
                default:
                    setCorePoolSize(3);
                    setMaximumPoolSize(3);
                    break;
            }
        } else {
            setCorePoolSize(3);
            setMaximumPoolSize(3);
        }
    }

    /**
     * Android's pool takes a core size above the maximum until the maximum follows, as adjustThreadCount() does
     * when the pool grows; the JDK's pool refuses it, so the maximum is raised first.
     */
    @Override
    public void setCorePoolSize(final int corePoolSize) {
        if (corePoolSize > getMaximumPoolSize()) {
            setMaximumPoolSize(corePoolSize);
        }
        super.setCorePoolSize(corePoolSize);
    }

    @Override
    public Future<?> submit(final Runnable task) {
        // The task must be a BitmapHunter; any other Runnable throws ClassCastException here. The wrapper
        // is returned so the caller can wait on it or cancel it.
        final PicassoFutureTask priorityTask = new PicassoFutureTask((Runnable) BITMAP_HUNTER.cast(task));
        // When all threads are busy, the wrapper waits on the priority queue in compareTo order.
        execute(priorityTask);
        return priorityTask;
    }

    public static final class PicassoFutureTask extends FutureTask<Runnable> implements Comparable {

        /**
         * Kept apart from the future so compareTo can read the hunter's priority and sequence.
         */
        public final Runnable hunter;

        public PicassoFutureTask(final Runnable r) {
            // The result is always null. The future only tracks when the hunter finishes.
            super(r, null);
            hunter = r;
        }

        // higher priority first; equal priorities keep their sequence order
        @Override
        public int compareTo(final Object another) {
            // The other item must also be a PicassoFutureTask, as submit makes.
            final PicassoFutureTask other = (PicassoFutureTask) another;
            final Picasso.Priority priority0 = priority(hunter);
            final Picasso.Priority priority1 = priority(other.hunter);
            // Larger ordinals run first: ordinals 2 here and 0 there give 0 - 2 = -2, so this task
            // sorts ahead. Ties are ordered by ascending sequence.
            return priority0 == priority1 ? (sequence(hunter) - sequence(other.hunter)) : (priority1.ordinal() - priority0.ordinal());
        }
    }

    /** Picasso's threads: background priority, named as Picasso names its idle threads. */
    public static final class PicassoThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(final Runnable r) {
            // Every thread gets the same name, so pool threads cannot be told apart by name.
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    // Set inside the new thread, because setThreadPriority applies to the calling
                    // thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            }, "Picasso-Idle");
        }
    }

    /**
     * Runs during class initialization, so a missing class stops this class from loading at all.
     */
    static Class<?> hunterClass() {
        try {
            return Class.forName("com.squareup.picasso.BitmapHunter");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hunter's getPriority(). */
    static Picasso.Priority priority(final Runnable hunter) {
        try {
            // getDeclaredMethod finds only methods BitmapHunter declares itself. setAccessible
            // allows calling one that is not public.
            final Method getPriority = BITMAP_HUNTER.getDeclaredMethod("getPriority");
            getPriority.setAccessible(true);
            return (Picasso.Priority) getPriority.invoke(hunter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hunter's sequence number, the order in which it was made. */
    static int sequence(final Runnable hunter) {
        try {
            // setAccessible lets the non-public field be read. A renamed field throws
            // IllegalStateException.
            final Field sequence = BITMAP_HUNTER.getDeclaredField("sequence");
            sequence.setAccessible(true);
            return sequence.getInt(hunter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
