/*
 * Holds the latest VPN state as one immutable snapshot that the service writes and the provider
 * reads. Each snapshot is stamped with a revision that only increases.
 */
package com.valnevio.turbo.vpn;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class KernelStateStore {
    public static final class Snapshot {
        private final String state;
        private final long startedAt;
        private final String message;
        private final long revision;

        private Snapshot(String state, long startedAt, String message, long revision) {
            this.state = state;
            this.startedAt = startedAt;
            this.message = message;
            this.revision = revision;
        }

        public String getState() { return state; }
        public long getStartedAt() { return startedAt; }
        public String getMessage() { return message; }
        public long getRevision() { return revision; }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("state", state);
            bundle.putLong("startedAt", startedAt);
            bundle.putString("message", message);
            bundle.putLong("revision", revision);
            return bundle;
        }
    }

    // 必须先于 snapshotRef 初始化，nextRevision() 依赖它
    private static final AtomicLong revisionCounter = new AtomicLong();
    /**
     * Starts as none, with no start time or message, so readers get a snapshot even before the
     * service's first update.
     */
    private static final AtomicReference<Snapshot> snapshotRef =
        new AtomicReference<>(new Snapshot("none", 0L, "", nextRevision()));

    /**
     * Uses the microseconds elapsed since boot, or one more than the last revision if that is not
     * larger. With a last value of 5000000 and an elapsed value of 5000000 the result is 5000001;
     * with an elapsed value of 5000300 it is 5000300.
     */
    private static long nextRevision() {
        long elapsed = SystemClock.elapsedRealtimeNanos() / 1000L;
        return revisionCounter.updateAndGet(prev -> Math.max(prev + 1L, elapsed));
    }

    public static Snapshot getSnapshot() {
        return snapshotRef.get();
    }

    /**
     * Replaces the whole snapshot without comparing, so among concurrent writers the last set
     * wins. A null message is stored as empty.
     */
    public static Snapshot update(String state, long startedAt, String message) {
        Snapshot snapshot = new Snapshot(state, startedAt, message == null ? "" : message, nextRevision());
        snapshotRef.set(snapshot);
        return snapshot;
    }
}
