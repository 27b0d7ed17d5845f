package org.dralevik.coltrane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RulesManagerTest
{
    /** Holds when a String is at least min long, or a Number at least min. */
    public static class AtLeast extends Rule<Object, Object>
    {
        private int min;
        /**
         * Left unset, min stays 0 and every measure holds.
         */
        public void setMin(Integer inMin) { min = inMin; }

        public RulesResults fire(Object context)
        {
            RulesResults result = new RulesResults();
            // Any context that is not a String is cast to Number, so a rule set on another class
            // would throw here.
            long measure = (context instanceof String) ? ((String)context).length() : ((Number)context).longValue();
            // A measure equal to min holds: "abcd" holds against four, "abc" fails.
            result.setFailed(measure < min);
            result.setRule(this);
            result.addMessage(getDesc());
            return result;
        }
    }

    public static class TestRules extends RulesManager
    {
        public TestRules() { super("test-rules.xml"); }
    }

    /**
     * Static, so test-rules.xml is loaded once for all tests.
     */
    private static final RulesManager manager = new TestRules();

    /** The result of the one rule set registered for the object's class. */
    private static RulesResults setResult(Object context) throws RulesException
    {
        RulesResults all = manager.fire(context);
        // One set per class lets the helper take it without choosing.
        assertEquals(1, all.getChildren().size());
        return (RulesResults)all.getChildren().iterator().next();
    }

    private static List<Boolean> failures(RulesResults set)
    {
        List<Boolean> answer = new ArrayList<Boolean>();
        for (Object child : set.getChildren()) answer.add(((RulesResults)child).getFailed());
        return answer;
    }

    @Test
    public void rulesFileLoadsAndFiresOnObjectsOfTwoClasses() throws Exception
    {
        assertEquals(1, manager.getRules(String.class).size());
        assertTrue(manager.fire("abcd").isValid());
        RulesResults tooShort = manager.fire("abc");
        assertFalse(tooShort.isValid());
        // A failing rule that is not fatal makes the result invalid but not fatal.
        assertFalse(tooShort.isFatal());
        assertTrue(tooShort.toString(), tooShort.toString().contains("four or more"));
        assertFalse(tooShort.toString().contains("two or more"));
        assertTrue(manager.fire(12).isValid());
        // A class with no rule set gives a result with no children, not an error.
        assertTrue(manager.fire(new Object()).getChildren().isEmpty());
    }

    @Test
    public void eachSetFiresByTheTypeItsFileGives() throws Exception
    {
        // type 1, until one fails: the first failure stops the set
        RulesResults untilFails = setResult("a");
        assertTrue(untilFails.getFailed());
        // One child only: the rules after the failure never fire.
        assertEquals(List.of(true), failures(untilFails));
        // type 0, until one succeeds: the set holds once a rule does
        RulesResults untilSucceeds = setResult(7);
        assertFalse(untilSucceeds.getFailed());
        // 7 fails the first rule and holds the second, where the set stops.
        assertEquals(List.of(true, false), failures(untilSucceeds));
        // 3 holds no rule, so the set fails.
        assertTrue(setResult(3).getFailed());
        // type 2, all always: every rule fires whatever the others gave
        assertEquals(List.of(false, false), failures(setResult(12L)));
        assertEquals(List.of(true, true), failures(setResult(3L)));
    }
}
