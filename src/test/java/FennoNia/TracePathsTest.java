/*
 * Tests the FennoNia path procedures against a Neo4j instance that runs inside the test process
 * and is shared by the whole class. Each test builds a small graph of job nodes under its own
 * label, calls a procedure through Cypher, and reads the written properties back by label and
 * name. Because every test uses a distinct label, graphs from earlier tests stay in the database
 * without being matched. Start and complete times are ZonedDateTime values, and runtimes are
 * minutes.
 */
package FennoNia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TracePathsTest {

    private static final RelationshipType DEPENDS_ON = RelationshipType.withName("DEPENDS_ON");
    private static final RelationshipType NEXT = RelationshipType.withName("NEXT");
    private static final Label END = Label.label("End");

    /**
     * The label is passed as a parameter and checked with WHERE, because Cypher cannot take a
     * label as a parameter inside a pattern. The property keys for estimated start, actual start,
     * runtime, estimated complete and actual complete are fixed literals, so every ETA test reads
     * and writes the same keys.
     */
    private static final String UPDATE_ETA = "MATCH (s {name: $start}) WHERE $label IN labels(s) "
            + "CALL FennoNia.updateETAonAllPaths(s, $relTypes, $direction, $endLabel, 'estStart', 'start', 'runtime', "
            + "'estComplete', 'complete', $cyclicCheckDepth, $cyclicFuzzyDepth) YIELD nodes "
            + "RETURN [n IN nodes | n.name] AS names";

    /**
     * The server is built once in startNeo4j and closed in stopNeo4j, and db is usable only
     * between those two calls.
     */
    private static Neo4j neo4j;
    private static GraphDatabaseService db;

    @BeforeAll
    static void startNeo4j() {
        // Registering TracePaths is what makes the FennoNia procedures callable. The disabled
        // server means no network connector is opened.
        neo4j = Neo4jBuilders.newInProcessBuilder().withDisabledServer().withProcedure(TracePaths.class).build();
        db = neo4j.defaultDatabaseService();
    }

    @AfterAll
    static void stopNeo4j() {
        neo4j.close();
    }

    /**
     * A five-character "HH:mm" value is placed on a fixed UTC day, so "11:10" becomes 11:10:00Z on
     * that day. Any other string must be a full ISO zoned date-time.
     */
    private static ZonedDateTime at(String time) {
        return ZonedDateTime.parse(time.length() == 5 ? "2026-01-01T" + time + ":00Z" : time);
    }

    /**
     * The props arguments alternate key and value, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Node job(Transaction tx, Label label, String name, Object... props) {
        Node node = tx.createNode(label);
        node.setProperty("name", name);
        for (int i = 0; i < props.length; i += 2) {
            node.setProperty((String) props[i], props[i + 1]);
        }
        return node;
    }

    /**
     * Runs in its own committed transaction and requires exactly one row: result.next() throws
     * when no row is returned, and the assertion fails when there is a second row.
     */
    private static List<String> call(String query, Map<String, Object> params) {
        return db.executeTransactionally(query, params, result -> {
            @SuppressWarnings("unchecked")
            List<String> names = (List<String>) result.next().get("names");
            assertFalse(result.hasNext());
            return names;
        });
    }

    /**
     * The cycle check depth is fixed at 5, so tests vary only the fuzzy depth.
     */
    private static List<String> updateEta(Label label, String start, List<String> relTypes, String direction, long cyclicFuzzyDepth) {
        return call(UPDATE_ETA, Map.of("start", start, "label", label.name(), "relTypes", relTypes, "direction", direction,
                "endLabel", END.name(), "cyclicCheckDepth", 5L, "cyclicFuzzyDepth", cyclicFuzzyDepth));
    }

    /**
     * findNode expects at most one node per label and name. Reading with a null default returns
     * null for a property that was never written.
     */
    private static Object prop(Label label, String name, String key) {
        try (Transaction tx = db.beginTx()) {
            return tx.findNode(label, "name", name).getProperty(key, null);
        }
    }

    /** B and C depend on A, D (end label) on B and C, E on D; X reaches A by another type. C's runtime is an int. */
    private static void dependsGraph(Label label) {
        try (Transaction tx = db.beginTx()) {
            // A and B carry actual times, so their complete values, not start plus runtime, feed
            // the nodes that depend on them.
            Node a = job(tx, label, "A", "start", at("10:00"), "runtime", 60L, "complete", at("11:10"));
            Node b = job(tx, label, "B", "runtime", 50L, "start", at("11:12"), "complete", at("12:07"));
            // C's runtime is an int rather than a long, so the estimate must accept both number
            // types.
            Node c = job(tx, label, "C", "runtime", 45);
            Node d = job(tx, label, "D", "runtime", 10L);
            d.addLabel(END);
            Node e = job(tx, label, "E", "runtime", 5L);
            b.createRelationshipTo(a, DEPENDS_ON);
            c.createRelationshipTo(a, DEPENDS_ON);
            d.createRelationshipTo(b, DEPENDS_ON);
            d.createRelationshipTo(c, DEPENDS_ON);
            e.createRelationshipTo(d, DEPENDS_ON);
            // X is linked by a type that is not in the listed types, so it must never appear in a
            // result.
            job(tx, label, "X").createRelationshipTo(a, RelationshipType.withName("OTHER"));
            tx.commit();
        }
    }

    @Test
    void traceStopsAtEndLabelAndFollowsOnlyListedTypes() {
        Label label = Label.label("Trace");
        dependsGraph(label);

        // No direction argument is given here; the result shows the walk goes from A to the nodes
        // that depend on it.
        List<String> names = call("MATCH (s {name: $start}) WHERE $label IN labels(s) "
                        + "CALL FennoNia.traceAllPathsFromNode(s, $relTypes, $endLabel) YIELD nodes "
                        + "RETURN [n IN nodes | n.name] AS names",
                Map.of("start", "A", "label", label.name(), "relTypes", List.of("DEPENDS_ON"), "endLabel", END.name()));

        assertEquals("A", names.get(0));
        assertEquals(4, names.size());
        // Only A's position is fixed. B, C and D may come in any order, and E lies beyond the End
        // node D.
        assertEquals(Set.of("B", "C", "D"), new HashSet<>(names.subList(1, 4)));
    }

    @Test
    void updateEtaEstimatesEachJobFromItsDependencies() {
        Label label = Label.label("Eta");
        dependsGraph(label);

        // Dependency edges point from dependent to dependency, so INCOMING walks from A toward the
        // jobs waiting on it.
        List<String> names = updateEta(label, "A", List.of("DEPENDS_ON"), "INCOMING", 3L);

        assertEquals(Set.of("A", "B", "C", "D"), new HashSet<>(names));
        assertEquals(at("11:12"), prop(label, "B", "start"));
        assertEquals(at("12:07"), prop(label, "B", "complete"));
        assertEquals(at("11:10"), prop(label, "C", "estStart"));
        // C starts at A's actual complete, 11:10, not at A's start plus runtime, 11:00. Then 11:10
        // plus 45 minutes gives 11:55.
        assertEquals(at("11:55"), prop(label, "C", "estComplete"));
        // D waits for the later of B's complete at 12:07 and C's at 11:55, then adds 10 minutes,
        // giving 12:17.
        assertEquals(at("12:07"), prop(label, "D", "estStart"));
        assertEquals(at("12:17"), prop(label, "D", "estComplete"));
        assertEquals(at("10:00"), prop(label, "A", "start"));
        assertEquals(null, prop(label, "A", "estStart"));
        assertEquals(null, prop(label, "E", "estStart"));
    }

    @Test
    void cycleIsSteppedAroundByTheDependentsCheck() {
        Label label = Label.label("Cycle");
        try (Transaction tx = db.beginTx()) {
            Node a = job(tx, label, "A", "start", at("10:00"), "runtime", 60L);
            Node b = job(tx, label, "B", "runtime", 30L);
            Node c = job(tx, label, "C", "runtime", 40L);
            Node d = job(tx, label, "D", "runtime", 15L);
            Node e = job(tx, label, "E", "runtime", 5L);
            a.createRelationshipTo(b, NEXT);
            b.createRelationshipTo(c, NEXT);
            c.createRelationshipTo(d, NEXT);
            d.createRelationshipTo(b, NEXT);
            d.createRelationshipTo(e, NEXT);
            tx.commit();
        }

        // The lowercase direction must be accepted too.
        updateEta(label, "A", List.of("NEXT"), "outgoing", 3L);

        // A ends at 11:00, so B runs 11:00 to 11:30, C runs to 12:10, D runs to 12:25 and E starts
        // at 12:25. B's start ignores D's edge back into B, which would otherwise push B past
        // 12:25.
        assertEquals(at("11:00"), prop(label, "B", "estStart"));
        assertEquals(at("11:30"), prop(label, "B", "estComplete"));
        assertEquals(at("11:30"), prop(label, "C", "estStart"));
        assertEquals(at("12:10"), prop(label, "D", "estStart"));
        assertEquals(at("12:25"), prop(label, "E", "estStart"));
    }

    @Test
    void cycleCheckIsKeptApartPerRelationshipType() {
        Label label = Label.label("Types");
        RelationshipType waitsFor = RelationshipType.withName("WAITS_FOR");
        try (Transaction tx = db.beginTx()) {
            Node s = job(tx, label, "S", "start", at("10:00"), "runtime", 60L);
            Node p = job(tx, label, "P", "runtime", 10L);
            Node b = job(tx, label, "B", "runtime", 20L);
            Node c = job(tx, label, "C", "runtime", 30L);
            Node d = job(tx, label, "D", "runtime", 40L);
            b.createRelationshipTo(s, DEPENDS_ON);
            p.createRelationshipTo(s, DEPENDS_ON);
            p.createRelationshipTo(d, DEPENDS_ON);
            b.createRelationshipTo(d, waitsFor);
            c.createRelationshipTo(b, waitsFor);
            d.createRelationshipTo(c, waitsFor);
            tx.commit();
        }

        // The cycle is B, C, D over WAITS_FOR; P reaches D by DEPENDS_ON.
        updateEta(label, "S", List.of("DEPENDS_ON", "WAITS_FOR"), "INCOMING", 10L);

        assertEquals(at("11:00"), prop(label, "B", "estStart"));
        // B starts at 11:00 from S alone. C then runs 11:20 to 11:50, D runs 11:50 to 12:30, and P
        // must wait for D, so P starts at 12:30 rather than 11:00.
        assertEquals(at("12:30"), prop(label, "P", "estStart"));
    }

    /** E breaks the cycle E-P-D; P is then checked against D again while D still waits on the cycle D-F-G. */
    @Test
    void cycleCheckIsRedoneAfterAnEstimate() {
        Label label = Label.label("Stale");
        try (Transaction tx = db.beginTx()) {
            Node s = job(tx, label, "S", "start", at("10:00"), "runtime", 60L);
            Node f = job(tx, label, "F", "runtime", 20L);
            Node p = job(tx, label, "P", "runtime", 5L);
            Node e = job(tx, label, "E", "runtime", 10L);
            Node x = job(tx, label, "X", "runtime", 5L);
            Node d = job(tx, label, "D", "runtime", 30L);
            Node g = job(tx, label, "G", "runtime", 5L);
            for (Node n : List.of(f, p, e, x)) {
                n.createRelationshipTo(s, DEPENDS_ON);
            }
            x.createRelationshipTo(d, DEPENDS_ON);
            e.createRelationshipTo(p, DEPENDS_ON);
            p.createRelationshipTo(d, DEPENDS_ON);
            d.createRelationshipTo(e, DEPENDS_ON);
            d.createRelationshipTo(f, DEPENDS_ON);
            f.createRelationshipTo(g, DEPENDS_ON);
            g.createRelationshipTo(d, DEPENDS_ON);
            tx.commit();
        }

        updateEta(label, "S", List.of("DEPENDS_ON"), "INCOMING", 20L);

        // S ends at 11:00. E runs 11:00 to 11:10, ignoring P. F runs 11:00 to 11:20, ignoring G. D
        // takes the later of the two, 11:20, and ends at 11:50, which is when P starts.
        assertEquals(at("11:10"), prop(label, "E", "estComplete"));
        assertEquals(at("11:20"), prop(label, "D", "estStart"));
        assertEquals(at("11:50"), prop(label, "P", "estStart"));
    }

    /** Runs first, so F is the database's first node (id 0); F waits a pass for M. */
    @Test
    @Order(1)
    void pendingNodeWithIdZeroIsEstimated() {
        Label label = Label.label("IdZero");
        try (Transaction tx = db.beginTx()) {
            Node first = job(tx, label, "F", "runtime", 20L);
            // This holds only in a fresh database, which is why the test runs first.
            assertEquals(0L, first.getId());
            Node s = job(tx, label, "S", "start", at("10:00"), "runtime", 60L);
            Node m = job(tx, label, "M", "runtime", 30L);
            m.createRelationshipTo(s, DEPENDS_ON);
            first.createRelationshipTo(s, DEPENDS_ON);
            first.createRelationshipTo(m, DEPENDS_ON);
            tx.commit();
        }

        updateEta(label, "S", List.of("DEPENDS_ON"), "INCOMING", 3L);

        // M runs 11:00 to 11:30 after S, so F, which depends on both S and M, starts at 11:30.
        assertEquals(at("11:30"), prop(label, "F", "estStart"));
    }

    /**
     * The timeout runs the test on a separate thread so that a call that never returns is
     * abandoned after 60 seconds instead of hanging the suite.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void startNodeWithoutStartTimeEstimatesNothing() {
        Label label = Label.label("NoStart");
        try (Transaction tx = db.beginTx()) {
            job(tx, label, "B", "runtime", 30L).createRelationshipTo(job(tx, label, "A", "runtime", 60L), DEPENDS_ON);
            tx.commit();
        }

        updateEta(label, "A", List.of("DEPENDS_ON"), "INCOMING", 3L);

        // With no start on A, B gets a fixed sentinel start time instead of an estimate, and its
        // estimated complete is never written.
        assertEquals(at("1900-01-01T00:00:00Z"), prop(label, "B", "estStart"));
        assertEquals(null, prop(label, "B", "estComplete"));
    }
}
