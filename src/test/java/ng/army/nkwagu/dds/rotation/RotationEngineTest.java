package ng.army.nkwagu.dds.rotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ng.army.nkwagu.dds.rotation.RotationEngine.Assignment;
import ng.army.nkwagu.dds.rotation.RotationEngine.Candidate;
import ng.army.nkwagu.dds.rotation.RotationEngine.Input;
import ng.army.nkwagu.dds.rotation.RotationEngine.LastServed;
import ng.army.nkwagu.dds.rotation.RotationEngine.Person;
import ng.army.nkwagu.dds.rotation.RotationEngine.Post;

import org.junit.jupiter.api.Test;

/**
 * Tests RotationEngine on hand-built inputs, with no database. hardEligible is tested one rule at
 * a time: rank band, qualifications, cooling down since the last service at the post, rest since
 * night duty, and officer posts. generate is checked on a pool that is too small for every rule,
 * to see that it fills slots once each, reports what it could not meet, and gives the same result
 * for the same seed. The helpers fix every field the tests do not vary.
 */
class RotationEngineTest {

    private static Person person(int seniority, Set<String> quals, Map<UUID, LastServed> served, Double hoursSinceNight) {
        return new Person(UUID.randomUUID(), seniority, quals, 0, served, null, hoursSinceNight);
    }

    private static Post post(String name, int strength, int minNcos, boolean officer, boolean twoIc,
                             Integer min, Integer max, Set<String> quals, int permanent) {
        return new Post(UUID.randomUUID(), name, strength, minNcos, officer, twoIc, min, max, 1.0, 2, quals, permanent);
    }

    private static Input input(List<Post> posts, List<Person> pool) {
        return new Input(posts, pool, 8, 2, 12);
    }

    @Test
    void hardConstraintsExcludeIneligibleSoldiers() {
        // The baseline person has seniority 3, inside the post's 2 to 5 band, holds DRIVER, and
        // has no past service or night duty; each later assertion changes one of these.
        Post p = post("Gate", 1, 0, false, false, 2, 5, Set.of("DRIVER"), 0);
        Input in = input(List.of(p), List.of());
        Set<String> q = Set.of("DRIVER");
        assertTrue(RotationEngine.hardEligible(person(3, q, Map.of(), null), p, in));
        assertFalse(RotationEngine.hardEligible(person(1, q, Map.of(), null), p, in), "below the rank floor");
        assertFalse(RotationEngine.hardEligible(person(6, q, Map.of(), null), p, in), "above the rank ceiling");
        assertFalse(RotationEngine.hardEligible(person(3, Set.of(), Map.of(), null), p, in), "unqualified");
        // LastServed(1) at this post is refused and LastServed(2) is accepted, so the cooling-down
        // cutoff lies between them.
        assertFalse(RotationEngine.hardEligible(person(3, q, Map.of(p.id(), new LastServed(1)), null), p, in), "cooling down");
        assertTrue(RotationEngine.hardEligible(person(3, q, Map.of(p.id(), new LastServed(2)), null), p, in));
        // 6.0 hours since a night duty is too little rest.
        assertFalse(RotationEngine.hardEligible(person(3, q, Map.of(), 6.0), p, in), "not rested");
        // An officer post with no rank band: seniority 7 is refused and 8 accepted.
        Post officerPost = post("Orderly officer", 1, 0, true, false, null, null, Set.of(), 0);
        assertFalse(RotationEngine.hardEligible(person(7, Set.of(), Map.of(), null), officerPost, in));
        assertTrue(RotationEngine.hardEligible(person(8, Set.of(), Map.of(), null), officerPost, in));
    }

    @Test
    void generationFillsEachSlotOnceReportsShortfallsAndIsReproducible() {
        List<Person> pool = new ArrayList<>();
        // Six people at seniority 1 and one at seniority 3, who is the only NCO, make a pool of
        // seven.
        for (int i = 0; i < 6; i++) pool.add(person(1, Set.of(), Map.of(), null));
        pool.add(person(3, Set.of(), Map.of(), null)); // the only NCO
        Post guard = post("Guard", 4, 2, false, true, null, null, Set.of(), 0);
        // Quarter guard has strength 5 less 2 permanent, which leaves 3 slots, and Guard's 4 make
        // 7, exactly the size of the pool.
        Post quarter = post("Quarter guard", 5, 0, false, false, null, null, Set.of(), 2);
        Input in = input(List.of(guard, quarter), pool);

        Candidate c = RotationEngine.generate(in, 42);
        assertEquals(7, c.assignments().size());
        Set<UUID> people = new HashSet<>();
        for (Assignment a : c.assignments()) assertTrue(people.add(a.personnelId()), "drawn twice");
        // The quarter guard receives 5 - 2 = 3 people, so the permanent members are not drawn from
        // the pool.
        assertEquals(3, c.assignments().stream().filter(a -> a.dutyPostId().equals(quarter.id())).count());
        assertEquals(1, c.assignments().stream().filter(Assignment::is2ic).count());
        // The sole NCO must be placed, even though Guard's requirement of two NCOs cannot be met.
        assertTrue(c.assignments().stream().anyMatch(a -> a.personnelId().equals(pool.get(6).id())));
        // That unmet requirement is the only block, and its reason names the two NCOs needed.
        assertEquals(1, c.blocks().size());
        assertTrue(c.blocks().get(0).reason().startsWith("Needs 2 NCO(s)"));
        // The same input and seed 42 must produce an equal candidate.
        assertEquals(c, RotationEngine.generate(in, 42));
    }
}
