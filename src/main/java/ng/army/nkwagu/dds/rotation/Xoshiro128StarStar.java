package ng.army.nkwagu.dds.rotation;

import java.util.ArrayList;
import java.util.List;

/**
 * xoshiro128** (Blackman &amp; Vigna) with an explicit integer seed. The same
 * seed always reproduces the same sequence, so the same (input set, seed)
 * reproduces the same candidate.
 */
public final class Xoshiro128StarStar {

    private final int[] s = new int[4];

    public Xoshiro128StarStar(int seed) {
        // Expand the seed into four state words; the state is never all zero.
        int x = seed;
        // Each state word comes from a fresh mixing step of the seed.
        int[] state = new int[4];
        for (int i = 0; i < 4; i++) {
            x = x - 0x61c88647;
            int z = x;
            z = (z ^ (z >>> 16)) * 0x85ebca6b;
            z = (z ^ (z >>> 13)) * 0xc2b2ae35;
            z = z ^ (z >>> 16);
            state[i] = z;
        }
        // Forcing one word to be nonzero keeps the state from ever being all zero, the one state
        // this generator cannot leave.
        if (state[0] == 0) {
            state[0] = 1;
        }
        System.arraycopy(state, 0, s, 0, 4);
    }

    public long nextUint32() {
        // The output is taken from s[1] before the state update below, so this line must stay
        // first.
        int result = Integer.rotateLeft(s[1] * 5, 7) * 9;
        int t = s[1] << 9;

        s[2] ^= s[0];
        s[3] ^= s[1];
        s[1] ^= s[2];
        s[0] ^= s[3];
        s[2] ^= t;
        s[3] = Integer.rotateLeft(s[3], 11);

        return Integer.toUnsignedLong(result);
    }

    /** Uniform double in [0, 1). */
    public double nextDouble() {
        return nextUint32() / 4294967296.0; // 2^32
    }

    /**
     * Weighted sampling WITHOUT replacement: an item is drawn at most once per
     * call. If the remaining weights sum to zero or less, the draw is uniform.
     */
    public <T> List<T> sample(List<T> items, double[] weights, int count) {
        // Copies are made so the caller's list is not changed. weights must have at least
        // items.size() entries, and negative weights count as zero.
        List<T> pool = new ArrayList<>(items);
        List<Double> w = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            w.add(Math.max(weights[i], 0.0));
        }

        List<T> chosen = new ArrayList<>();
        for (int k = 0; k < count && !pool.isEmpty(); k++) {
            double total = 0.0;
            for (double v : w) {
                total += v;
            }
            int idx;
            if (total <= 0.0) {
                idx = (int) Math.floor(nextDouble() * pool.size());
            } else {
                double r = nextDouble() * total;
                idx = 0;
                // Cumulative walk. For weights [1, 3] and r = 2.5, r drops to 1.5 after index 0,
                // so index 1 is chosen. The last index is taken if rounding leaves r above zero.
                while (idx < pool.size() - 1) {
                    r -= w.get(idx);
                    if (r <= 0.0) {
                        break;
                    }
                    idx++;
                }
            }
            chosen.add(pool.remove(idx));
            // The weight is removed alongside the item so indices stay aligned.
            w.remove(idx);
        }
        return chosen;
    }
}
