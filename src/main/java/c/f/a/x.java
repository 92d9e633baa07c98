package c.f.a;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class x extends ThreadPoolExecutor {

    public x() {
        // Core and maximum are equal, so the pool has a fixed size. With the unbounded
        // PriorityBlockingQueue, extra work is queued instead of adding threads. Queued items must
        // be comparable, which submit ensures by wrapping them.
        super(3, 3, 0l, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(), new h0.c_2());
    }

    // sizes the pool by the kind of connection
    public void a(final NetworkInfo info) {
        // A null or disconnected network falls back to 3 threads, the same size the constructor
        // sets.
        if (info != null && info.isConnectedOrConnecting()) {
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

    @Override
    public Future<?> submit(final Runnable task) {
        // The task must be a c_2; any other Runnable throws ClassCastException here. The wrapper
        // is returned so the caller can wait on it or cancel it.
        final a_2 priorityTask = new a_2((c_2) task);
        execute(priorityTask);
        return priorityTask;
    }

    public static final class a_2 extends FutureTask<c_2> implements Comparable {

        public final c_2 b;

        public a_2(final c_2 r) {
            super(r, null);
            b = r;
        }

        // higher priority first; equal priorities keep their sequence order
        @Override
        public int compareTo(final Object another) {
            final a_2 other = (a_2) another;
            final v.d_2 priority0 = b.b();
            final v.d_2 priority1 = other.b.b();
            // Larger ordinals run first: ordinals 2 here and 0 there give 0 - 2 = -2, so this task
            // sorts ahead. Ties are ordered by ascending b.b.
            return priority0 == priority1 ? (b.b - other.b.b) : (priority1.ordinal() - priority0.ordinal());
        }
    }

}
