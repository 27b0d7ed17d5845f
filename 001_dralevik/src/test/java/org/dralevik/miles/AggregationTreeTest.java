package org.dralevik.miles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.dralevik.monk.Monk;
import org.dralevik.monk.XMLFactory;
import org.junit.Before;
import org.junit.Test;

/**
 * The range tree of sixth-aggregation.xml (2005 by quarter, each quarter counted by
 * principal), filled with samples as AggregationTest fills it.
 */
public class AggregationTreeTest
{
    /** 2005-01-01T00:00Z */
    private static final long START = 1104537600000L;
    /**
     * Day d goes to PRINCIPALS[d % 3], so each principal gets every third day, starting with alpha
     * on day 0.
     */
    private static final String[] PRINCIPALS = { "alpha", "bravo", "charlie" };

    /**
     * Rebuilt before each test; singleValueRangesWriteTheirCounts replaces it with its own tree.
     */
    private Range tree;

    /** One sample a day from START: days 0-89 fall in Q1, 90-180 in Q2. */
    @Before
    public void buildTree() throws Exception
    {
        try (InputStream blueprints = AggregationTest.class.getResourceAsStream("blueprints.xml");
             InputStream config = AggregationTest.class.getResourceAsStream("sixth-aggregation.xml"))
        {
            tree = (Range)Monk.createMonk(blueprints).create(config);
        }
        // 181 days: Q1 has 90 (Jan 31 + Feb 28 + Mar 31, days 0-89) and Q2 has 91 (days 90-180).
        for (int day = 0; day < 181; day++)
        {
            AggregationTest sample = new AggregationTest();
            // A long product. With an int, day 25 would overflow, since 25 × 86400000 = 2160000000
            // exceeds 2147483647.
            sample.setObservationTime(START + day * 86400000L);
            sample.setPrincipalID(PRINCIPALS[day % 3]);
            // Every sample must be accepted; false would mean no quarter took it.
            assertTrue(tree.add(sample));
        }
    }

    /** The counts by principal of a Range holding a Counter as its members. */
    private static Map<String, Long> counts(Range range)
    {
        Map<String, Long> answer = new HashMap<String, Long>();
        // Assumes the range's members are a single Counter, whose groups map a PrimaryKey to its
        // count.
        for (Object entry : ((Counter)range.getMembers()).getGroups().entrySet())
        {
            Map.Entry count = (Map.Entry)entry;
            // Keys are the column values as text, such as "[alpha]" for the one grouping column.
            answer.put(((PrimaryKey)count.getKey()).getColumnValues(), (Long)count.getValue());
        }
        return answer;
    }

    private static Range quarter(Range tree, int index)
    {
        return (Range)tree.getMembers().get(index);
    }

    @Test
    public void configBuildsTheTreeThatCountsAndWritesAsXml() throws Exception
    {
        // Four quarters, even though only Q1 and Q2 hold samples.
        assertEquals(4, tree.size());
        // START + 90 × 86400000 − 1 = 1112313599999, the last millisecond of Q1. The quarter's
        // floor is its upper bound.
        assertEquals(Long.valueOf(1112313599999L), ((UnaryRange)quarter(tree, 0)).getFloor());
        assertEquals(Map.of("[alpha]", 30L, "[bravo]", 30L, "[charlie]", 30L), counts(quarter(tree, 0)));
        // Q2's 91 days give alpha 31 (days 90, 93, ..., 180) and the others 30 each.
        assertEquals(Map.of("[alpha]", 31L, "[bravo]", 30L, "[charlie]", 30L), counts(quarter(tree, 1)));
        // Q3 has no samples, so counts gives an empty map rather than failing.
        assertTrue(counts(quarter(tree, 2)).isEmpty());

        String xml = XMLFactory.createXML(tree);
        assertTrue(xml, xml.contains("description = \"Q2\""));
        assertTrue(xml, xml.contains("<map-entry >"));
        assertTrue(xml, xml.contains("columnValues = \"[alpha]\""));
        assertTrue(xml, xml.contains("value = \"31\""));
        // Map entries must be written by their keys and values, not as the JDK's internal node
        // class.
        assertFalse(xml, xml.contains("HashMap$Node"));
    }

    @Test
    public void dnQueryWithRollupThenCopyAndPrune() throws Exception
    {
        // The principal part does not narrow a quarter's counts: Q2 in the result still holds all
        // three principals.
        Range found = tree.findDN(new DN("quarter=Q1|Q2,principal=alpha"));
        assertEquals(2, found.size());
        assertEquals(counts(quarter(tree, 1)), counts((Range)found.get(1)));

        // * sums the chosen quarters: alpha 30 + 31 = 61, the others 30 + 30 = 60.
        Range summed = tree.findDN(new DN("quarter*=Q1|Q2,principal=alpha")).applyRollups();
        assertEquals(1, summed.size());
        Range both = (Range)summed.get(0);
        assertEquals("Q1+Q2", both.getAggregationName());
        assertEquals(Map.of("[alpha]", 61L, "[bravo]", 60L, "[charlie]", 60L), counts(both));

        // / averages them in long arithmetic: alpha (30 + 31) / 2 = 30, the others 30.
        Range averaged = tree.findDN(new DN("quarter/=Q1|Q2,principal=alpha")).applyRollups();
        assertEquals(1, averaged.size());
        assertEquals(Map.of("[alpha]", 30L, "[bravo]", 30L, "[charlie]", 30L), counts((Range)averaged.get(0)));

        Range copy = tree.deepCopy();
        assertEquals(counts(quarter(tree, 1)), counts(quarter(copy, 1)));
        // Merging with an equal copy doubles each count: alpha in Q2 becomes 31 + 31 = 62.
        Range doubled = tree.merge(copy);
        assertEquals(Long.valueOf(62), counts(quarter(doubled, 1)).get("[alpha]"));
        // Keeps the description but none of the members.
        Range empty = tree.emptyRangeCopy(Aggregation.class, (Aggregation)tree);
        assertEquals(0, empty.size());
        assertEquals("2005 by quarter", empty.getDescription());

        // The surgeon is named by class. prune returns its result, and tree keeps four quarters
        // because FirstQuarterOnly works on a copy.
        tree.setRangeSurgeonName(FirstQuarterOnly.class.getName());
        Range pruned = tree.prune();
        assertEquals(1, pruned.size());
        assertEquals(4, tree.size());
    }

    /** Keeps the first member of a copy of what it operates on. */
    public static class FirstQuarterOnly implements RangeSurgeon
    {
        public Range operateOn(Range patient) throws AggregationException
        {
            Range copy = patient.deepCopy();
            // Drops every member but the first. On an empty copy, subList(1, 0) would throw.
            copy.getMembers().subList(1, copy.size()).clear();
            return copy;
        }
    }

    @Test
    public void passThroughNodesGiveEachChildTheWholeRestOfTheDn() throws Exception
    {
        // "principal" is not the aggregation's label, so it passes the DN on to each quarter
        DN dn = new DN("principal=alpha");
        // Each of the four quarters answers with its Counter.
        Range passed = tree.findDN(dn);
        assertEquals(4, passed.size());
        for (Object counter : passed) assertTrue(counter instanceof Counter);
        // findDN leaves the DN as given; toString ends each node with a comma.
        assertEquals("principal=alpha,", dn.toString());
    }

    @Test
    public void rollupSymbolsAreStrippedAndWeeksExpand() throws Exception
    {
        DNNode<String, String> week = new DNNode<String, String>("week*", "01/02/2010");
        // The rollup symbol is stripped from the label and becomes the SUM function.
        assertEquals("week", week.LHS);
        assertEquals(DNNode.AggregationFunction.SUM, week.getAggregationFunctionType());
        // A week token expands to seven days starting at the given date, 01/02 through 01/08.
        assertEquals("01/02/2010|01/03/2010|01/04/2010|01/05/2010|01/06/2010|01/07/2010|01/08/2010",
                     week.expandRollupToken("01/02/2010"));
        // Tokens of non-week nodes come back unchanged.
        assertEquals("x", new DNNode<String, String>("day", "x").expandRollupToken("x"));
    }

    /**
     * A minimal subject for the equidistant test; unrelated to the ejb package's Reading.
     */
    public static class Reading
    {
        private final Double level;
        public Reading(double inLevel) { level = inLevel; }
        public Double getLevel() { return level; }
    }

    @Test
    public void equidistantAggregationFindsItsGeneratedRanges() throws Exception
    {
        EquidistantDoubleAggregation levels = new EquidistantDoubleAggregation();
        levels.setSubject(Reading.class);
        levels.setGetterName("getLevel");
        levels.setFirst(10.0);
        levels.setIncrement(10.0);
        // Ranges up to 10, 20 and 30 in steps of 10, each range's floor being its upper end.
        levels.setNumberRanges(3);
        assertEquals(3, levels.size());
        Range slot = levels.findRange(new Reading(15));
        assertNotNull(slot);
        // 15 falls in the range above 10 whose floor is 20.0.
        assertEquals(20.0, ((UnaryRange)slot).getFloor());
        // 35 is past the last floor of 30.0, so no range takes it.
        assertNull(levels.findRange(new Reading(35)));

        Reading kept = new Reading(15);
        assertTrue(levels.add(kept));
        // 12 finds the same range that 15 was added to.
        assertTrue(levels.findRange(new Reading(12)).contains(kept));

        // the same ranges are equal, other ones are not
        EquidistantDoubleAggregation shifted = new EquidistantDoubleAggregation();
        shifted.setFirst(0.0);
        shifted.setIncrement(10.0);
        shifted.setNumberRanges(3);
        assertFalse(levels.equals(shifted));
        shifted.setFirst(10.0);
        // shifted has no subject or getter, yet it equals levels once first matches. Equality here
        // goes by the ranges' bounds.
        assertEquals(levels, shifted);
        assertEquals(levels.hashCode(), shifted.hashCode());
    }

    @Test
    public void rangesPassOverNullAttributesAndKeepPlainMembers() throws Exception
    {
        BinaryRange<String> letters = new BinaryRange<String>();
        letters.setSubject(AggregationTest.class);
        letters.setGetterName("getPrincipalID");
        letters.setFloor("a");
        letters.setCeiling("m");
        UnaryRange<String> upTo = new UnaryRange<String>();
        upTo.setSubject(AggregationTest.class);
        upTo.setGetterName("getPrincipalID");
        upTo.setFloor("m");
        // no principal: eligible for neither
        assertFalse(letters.isEligible(new AggregationTest()));
        assertFalse(upTo.isEligible(new AggregationTest()));

        // A plain member that is not a Range survives deepCopy.
        letters.getMembers().add("alpha");
        assertEquals(java.util.List.of("alpha"), new java.util.ArrayList<Object>(letters.deepCopy().getMembers()));
        BinaryRange<String> open = new BinaryRange<String>();
        open.setCeiling("m");
        BinaryRange<String> alsoOpen = new BinaryRange<String>();
        alsoOpen.setCeiling("m");
        // Two ranges with no subject and the same bounds are equal.
        assertEquals(open, alsoOpen);

        StaticRange names = new StaticRange();
        names.getMembers().add("alpha");
        assertEquals(java.util.List.of("alpha"), new java.util.ArrayList<Object>(((StaticRange)names.clone()).getMembers()));
        // A StaticRange does not take samples by eligibility.
        assertFalse(names.isEligible(new AggregationTest()));
    }

    @Test
    public void aGroupThatFindsNothingAnswersNotFound() throws Exception
    {
        // findMember always answers null, so the ranges above this counter must pass the null on.
        Group nobody = new Counter() {
            public Range findMember(Object criteria) { return null; }
        };
        UnaryRange<Long> unary = new UnaryRange<Long>();
        // "quarter" is not the DN's label "principal", so the DN goes on to the members.
        unary.setSubjectClass("quarter");
        unary.setMembers(nobody);
        assertNull(unary.findDN(new DN("principal=zed")));
        StaticRange fixed = new StaticRange();
        fixed.setSubjectClass("quarter");
        fixed.setMembers(nobody);
        assertNull(fixed.findDN(new DN("principal=zed")));
    }

    @Test
    public void aRollupRangeStillRollsUpOnceSerialized() throws Exception
    {
        // The * in the node makes a rollup range over Q1|Q2.
        DynamicRange rollup = new DynamicRange().create(new DNNode<String, String>("quarter*", "Q1|Q2"));
        rollup.setSubject(AggregationTest.class);
        rollup.setGetterName("getPrincipalID");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Round-trips through Java serialization; the rollup setting must survive it.
        new java.io.ObjectOutputStream(bytes).writeObject(rollup);
        DynamicRange read = (DynamicRange)new java.io.ObjectInputStream(
            new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        read.add(new Counter());
        read.add(new Counter());
        // The two counters added are rolled into one member instead of kept apart.
        assertEquals(1, read.size());
    }

    @Test
    public void singleValueRangesWriteTheirCounts() throws Exception
    {
        // A single range for alpha, counting its members by principal.
        String config = "<aggregation subject-name='org.dralevik.miles.AggregationTest' getter-name='getPrincipalID'>"
            + "<members><single-value-range exact-value='alpha' description='A'>"
            + "<Members group-by='getPrincipalID'/></single-value-range></members></aggregation>";
        try (InputStream blueprints = AggregationTest.class.getResourceAsStream("blueprints.xml"))
        {
            // Replaces the tree that buildTree made; that one is not used here.
            tree = (Range)Monk.createMonk(blueprints).create(new java.io.ByteArrayInputStream(config.getBytes()));
        }
        AggregationTest sample = new AggregationTest();
        sample.setPrincipalID("alpha");
        assertTrue(tree.add(sample));
        String xml = XMLFactory.createXML(tree);
        assertTrue(xml, xml.contains("exactValue = \"alpha\""));
        // One sample gives a count of 1 in the written XML.
        assertTrue(xml, xml.contains("value = \"1\""));
    }
}
