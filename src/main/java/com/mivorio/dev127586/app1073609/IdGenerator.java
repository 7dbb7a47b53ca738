package com.mivorio.dev127586.app1073609;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so a PendingIntent made with flags 0
 * is never an older one that still holds its old extras.
 */
public final class IdGenerator {
    // Seeded from the time since boot, so a restarted process does not hand out the codes of the
    // last one again.
    private static final AtomicInteger lastId = new AtomicInteger((int) SystemClock.elapsedRealtime());

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
