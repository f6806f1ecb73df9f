package ng.army.nkwagu.dds.server;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A budget of attempts per key (for example a source address) over a sliding window.
 */
public final class RateLimiter {

    private final Clock clock;
    private final int budget;
    private final Duration window;
    /** Key → times of the attempts still inside the window, oldest first. */
    private final Map<String, Deque<Instant>> attempts = new ConcurrentHashMap<>();

    public RateLimiter(Clock clock, int budget, Duration window) {
        this.clock = clock;
        this.budget = budget;
        this.window = window;
    }

    /** True when the key has spent its budget inside the window; charges nothing. */
    public boolean exhausted(String key) {
        Deque<Instant> q = attempts.computeIfAbsent(key, k -> new ArrayDeque<>());
        synchronized (q) {
            prune(q);
            return q.size() >= budget;
        }
    }

    /** Charges one attempt to the key; false when the budget was already spent. */
    public boolean allow(String key) {
        Deque<Instant> q = attempts.computeIfAbsent(key, k -> new ArrayDeque<>());
        synchronized (q) {
            prune(q);
            if (q.size() >= budget) return false;
            q.addLast(clock.instant());
            return true;
        }
    }

    /** Forgets attempts older than the window. */
    private void prune(Deque<Instant> q) {
        Instant cutoff = clock.instant().minus(window);
        while (!q.isEmpty() && !q.peekFirst().isAfter(cutoff)) q.removeFirst();
    }
}
