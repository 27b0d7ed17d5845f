package org.dralevik.miles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CounterTest
{
    @Test
    public void countsObjectsByTheirKeyColumns() throws Exception
    {
        Counter counter = new Counter();
        // Groups by getCusip only, so the second field does not split the groups.
        counter.setGroupBy("getCusip");
        assertTrue(counter.add(new TestPrimaryKey("00112233", 1)));
        assertTrue(counter.add(new TestPrimaryKey("00112233", 2)));
        assertTrue(counter.add(new TestPrimaryKey("33445566", 3)));
        assertEquals(2, counter.getGroups().size());
        // A key built from a different object with the same cusip finds the stored group: 2 for
        // 00112233.
        PrimaryKey key = new PrimaryKey(new TestPrimaryKey("00112233", 9),
                                        Arrays.asList(TestPrimaryKey.class.getMethod("getCusip")));
        assertEquals(Long.valueOf(2), counter.getGroups().get(key));
    }
}
