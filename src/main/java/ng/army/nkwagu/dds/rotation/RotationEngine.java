package ng.army.nkwagu.dds.rotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Pure, deterministic candidate generator for duty rotations.
 *
 * <p>No I/O and no dependency on the system clock: every time-dependent input
 * arrives pre-digested on {@link Person} as a count (cycles since last served,
 * hours since last night duty). Generation is therefore a pure function of
 * (input, seed); the engine honours whatever seed it is handed, unchanged.
 */
public final class RotationEngine {

    // ------------------------------------------------------------------ input

    /** Rotation cycles since a person last served a post, pre-computed by the caller. */
    public record LastServed(int cyclesAgo) {}

    /** A member of the population available for the cycle. */
    public record Person(
        UUID id,
        int rankSeniority,
        Set<String> qualifications,
        double cumulativeLoad,           // existing difficulty-points load
        Map<UUID, LastServed> lastServedByPost, // post id -> cycles since that post
        Integer lastWas2icCyclesAgo,     // null = never served 2IC
        Double hoursSinceNightDuty       // null = no prior night duty recorded
    ) {}

    /** A post slot to be filled in this cycle. */
    public record Post(
        UUID id,
        String name,
        int requiredStrength,            // total slots, including the 2IC
        int minNcos,                     // NCOs drawn before the remaining slots
        boolean requiresOfficer,
        boolean requires2ic,
        Integer minRankSeniority,        // inclusive lower bound, null = none
        Integer maxRankSeniority,        // inclusive upper bound, null = none
        double difficultyWeight,
        int cooldownCycles,              // min cycles between repeats
        Set<String> qualificationsRequired,
        int permanentSlotsFilled         // slots Permanent-excused before generation
    ) {}

    public record Input(
        List<Post> posts,
        List<Person> pool,
        int officerSeniorityFloor,
        int ncoSeniorityFloor,
        /** Minimum hours since a person's last night duty before they may be drawn. */
        double restPeriodHours
    ) {}

    // ----------------------------------------------------------------- output

    public enum Source { GENERATED, PERMANENT, RELIEF }

    public record Assignment(UUID dutyPostId, UUID personnelId, boolean is2ic, Source source) {}

    /** A slot the engine could not fully fill — reported, never crashed on. */
    public record Block(UUID dutyPostId, String postName, String reason) {}

    public record Fairness(
        Map<UUID, Double> loadByPersonnel, // cumulative including this cycle
        double loadMean,
        double loadStdDev,
        int totalAssignments
    ) {}

    public record Candidate(
        int seed,
        List<Assignment> assignments,
        List<Block> blocks,
        Fairness fairness
    ) {}

    private RotationEngine() {}

    // ------------------------------------------------------------- generation

    public static Candidate generate(Input in, int seed) {
        // Both passes draw from this one generator. The retry pass continues its sequence, so the
        // retry's result depends on how many draws the first pass used.
        Xoshiro128StarStar rng = new Xoshiro128StarStar(seed);

        // Most-constrained-first: posts with the fewest hard-eligible soldiers
        // are filled first so they cannot be starved by easier posts.
        List<Post> ordered = new ArrayList<>(in.posts());
        // Counted against the whole pool, ignoring who later posts will take. Only the fill order
        // depends on it.
        Map<UUID, Long> eligibleCount = new HashMap<>();
        for (Post p : ordered) {
            eligibleCount.put(p.id(),
                in.pool().stream().filter(x -> hardEligible(x, p, in)).count());
        }
        // Ties are broken by name, then id, so the fill order does not depend on the order of the
        // input list.
        ordered.sort(Comparator
            .<Post, Long>comparing(p -> eligibleCount.get(p.id()))
            .thenComparing(Post::name)   // deterministic tie-break
            .thenComparing(Post::id));

        State st = new State(in);
        for (Post p : ordered) {
            fill(st, p, in, rng);
        }

        // If a post blocked in the constrained pass, retry the entire set once
        // in reverse order against a fresh pool and keep whichever pass strands
        // fewer slots.
        if (!st.blocks.isEmpty()) {
            // The retry starts from a fresh State, so nobody is marked used and loads are reset.
            // The first pass is kept when both passes strand the same number of slots.
            State retry = new State(in);
            List<Post> reversed = new ArrayList<>(ordered);
            Collections.reverse(reversed);
            for (Post p : reversed) {
                fill(retry, p, in, rng);
            }
            if (retry.assignments.size() > st.assignments.size()) {
                st = retry;
            }
        }

        return new Candidate(seed, st.assignments, st.blocks, fairness(st));
    }

    /**
     * Mutable state for one pass. The used set keeps a person to at most one slot across all posts
     * in the pass.
     */
    private static final class State {
        final List<Assignment> assignments = new ArrayList<>();
        final List<Block> blocks = new ArrayList<>();
        final Map<UUID, Double> load = new HashMap<>();    // working copy of cumulative load
        final Set<UUID> used = new HashSet<>();

        State(Input in) {
            for (Person p : in.pool()) load.put(p.id(), p.cumulativeLoad());
        }
    }

    private static void fill(State st, Post post, Input in, Xoshiro128StarStar rng) {
        // Permanent-excused slots are not drawn. For example, strength 5 with 2 excused leaves 3
        // to draw.
        int needed = post.requiredStrength() - post.permanentSlotsFilled();
        if (needed <= 0) return; // fully excused

        // Candidates are sorted by UUID so the draws do not depend on the order of the pool list.
        List<Person> candidates = in.pool().stream()
            .filter(p -> !st.used.contains(p.id()) && hardEligible(p, post, in))
            // stable base order so weighted draws are reproducible
            .sorted(Comparator.comparing(Person::id))
            .toList();

        List<Person> chosen = new ArrayList<>();

        // NCOs are anyone at or above the NCO floor. The number drawn is capped at the slots left
        // to fill.
        int ncoNeeded = Math.min(post.minNcos(), needed);
        if (ncoNeeded > 0) {
            List<Person> ncoPool = candidates.stream()
                .filter(p -> p.rankSeniority() >= in.ncoSeniorityFloor())
                .toList();
            // A shortfall is recorded, but the NCOs that are available are still drawn.
            if (ncoPool.size() < ncoNeeded) {
                st.blocks.add(new Block(post.id(), post.name(),
                    "Needs " + ncoNeeded + " NCO(s) but only " + ncoPool.size() + " eligible."));
            }
            chosen.addAll(rng.sample(ncoPool, weights(ncoPool, post, st),
                Math.min(ncoNeeded, ncoPool.size())));
        }

        // This check is separate from the NCO one, so one post can report two blocks.
        if (candidates.size() < needed) {
            st.blocks.add(new Block(post.id(), post.name(),
                "Only " + candidates.size() + " eligible soldier(s) for "
                + needed + " required slot(s)."));
        }

        // This removes NCOs already picked. It relies on record equality of Person.
        List<Person> remaining = candidates.stream()
            .filter(p -> !chosen.contains(p)).toList();
        // Capped by the remaining candidates. Zero or less draws nothing.
        int stillNeeded = Math.min(needed - chosen.size(), remaining.size());
        if (stillNeeded > 0) {
            chosen.addAll(rng.sample(remaining, weights(remaining, post, st), stillNeeded));
        }

        // 2IC designation, when the post requires one.
        UUID twoIc = null;
        // The 2IC is picked only from this post's chosen people. The weight is cycles since they
        // were last 2IC, so someone who was 2IC 0 cycles ago is skipped unless every weight is
        // zero.
        if (post.requires2ic() && !chosen.isEmpty()) {
            double[] w = new double[chosen.size()];
            for (int i = 0; i < w.length; i++) {
                Integer ago = chosen.get(i).lastWas2icCyclesAgo();
                w[i] = ago == null ? 1000.0 : ago; // never-served 2IC is strongly favoured
            }
            twoIc = rng.sample(chosen, w, 1).get(0).id();
        }

        // Load is added only after the whole post is drawn. Weights within one post use the load
        // from before the post; later posts see the new load.
        for (Person p : chosen) {
            st.assignments.add(new Assignment(post.id(), p.id(),
                p.id().equals(twoIc), Source.GENERATED));
            st.used.add(p.id());
            st.load.merge(p.id(), post.difficultyWeight(), Double::sum);
        }
    }

    /**
     * Weighted-random selection weights: prefer the least-loaded soldier,
     * prefer the least-recently-served at this post. The recency factor is
     * bounded so large raw gaps do not dominate the weight.
     */
    private static double[] weights(List<Person> people, Post post, State st) {
        double[] w = new double[people.size()];
        for (int i = 0; i < w.length; i++) {
            Person p = people.get(i);
            LastServed last = p.lastServedByPost().get(post.id());
            // Never served counts as 1000 cycles. cyclesAgo is raised to at least 1 to avoid
            // dividing by zero.
            double recency = (last == null) ? 1000.0 : Math.max(last.cyclesAgo(), 1);
            double loadFactor = 1.0 / (1.0 + st.load.getOrDefault(p.id(), 0.0));
            double recencyFactor = 1.0 / (1.0 + 1.0 / recency); // 0.5 at one cycle ago, →1 as time passes
            // For example, load 0 and never served gives 1 × 0.999 ≈ 1.0, while load 3 and served
            // 1 cycle ago gives 0.25 × 0.5 = 0.125.
            w[i] = loadFactor * recencyFactor;
        }
        return w;
    }

    /** Hard constraints — a soldier failing any of these is never drawn. */
    static boolean hardEligible(Person p, Post post, Input in) {
        if (post.minRankSeniority() != null && p.rankSeniority() < post.minRankSeniority()) return false;
        if (post.maxRankSeniority() != null && p.rankSeniority() > post.maxRankSeniority()) return false;
        if (post.requiresOfficer() && p.rankSeniority() < in.officerSeniorityFloor()) return false;
        if (!p.qualifications().containsAll(post.qualificationsRequired())) return false;

        LastServed last = p.lastServedByPost().get(post.id());
        // cyclesAgo below the cooldown excludes the person. With cooldown 2, 1 cycle ago is
        // excluded and 2 cycles ago is allowed.
        if (last != null && last.cyclesAgo() < post.cooldownCycles()) return false;

        // Rest period: a person with a last-night-duty record cannot be drawn
        // if less than restPeriodHours have elapsed.
        if (p.hoursSinceNightDuty() != null
                && p.hoursSinceNightDuty() < in.restPeriodHours()) return false;

        return true;
    }

    /**
     * The mean and the population standard deviation (divided by n) cover only the people assigned
     * in this pass, and are 0 when nobody was assigned. loadByPersonnel covers the whole pool.
     */
    private static Fairness fairness(State st) {
        List<Double> loads = new ArrayList<>();
        for (UUID id : st.used) {
            loads.add(st.load.get(id));
        }
        double mean = loads.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double variance = loads.stream()
            .mapToDouble(l -> (l - mean) * (l - mean)).average().orElse(0);
        return new Fairness(Map.copyOf(st.load), mean, Math.sqrt(variance), st.assignments.size());
    }
}
