/*
 * Counts how many times each primary key is added: every candidate is reduced to a PrimaryKey, and
 * the groups map holds a Long tally for each key. Copies keep the configuration, and they can be
 * merged key by key and then divided, so counts from several Counters can be summed and averaged.
 * clone gives a Counter with the same setup but an empty tally, while deepCopy carries the tallies
 * over.
 */
package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Counter extends Group
{
    private static final Logger log = Logger.getLogger("org.dralevik.miles");

    /**
    * Counter simply<br/>
    * returns 'this'.
    */
    public Range findMember(Object dnString) throws org.dralevik.miles.AggregationException
    {
        return(this);
    }

    public boolean isLeafNode() { return(true); }

    public boolean add(Object inCandidate)
    {
	// A candidate that is not already a PrimaryKey is built into one from the primary key columns;
	// if that fails, the error is logged and nothing is counted.
	PrimaryKey candidatePK = null;
	if(inCandidate instanceof PrimaryKey)
	{
	    candidatePK = (PrimaryKey)inCandidate;
	}
	else
	{
	    try
	    {
		candidatePK = new PrimaryKey(inCandidate,
					     getPrimaryKeyColumns());
	    }
	    catch(AggregationException ex)
	    {
		String err = "AggregationException when adding object to Group";
		log.log(Level.SEVERE, err, ex);
		return(false);
	    }
	}

        // The lookup relies on PrimaryKey equality and hashing. A key seen for the first time is
        // seeded with zero and then raised to one, so a second add of an equal key stores two.
        Object rangeObj = getGroups().get(candidatePK);
        Long countForCandidate = (Long)rangeObj;

        // New PrimaryKey
        if(null == countForCandidate)
        {
            countForCandidate = new Long(0);
            this.getGroups().put(candidatePK, countForCandidate);
        }

        // Increment the count for this PrimaryKey
        countForCandidate = new Long(countForCandidate.longValue() + 1);
        this.getGroups().put(candidatePK, countForCandidate);
        return(true);
    }

    public Object clone()
    {
        // The clone gets a fresh empty map, so it never shares or mutates this Counter's tallies.
        Object base = super.clone();
        Counter clonedCounter = (Counter)base;
	clonedCounter.setGroups(new HashMap());
	return(clonedCounter);
    }

    public Range deepCopy() throws AggregationException
    {
	// Unlike clone, this keeps the counts, so merge can build on it without changing this Counter.
	Counter copy = new Counter();
	copy.setAggregationName(this.getAggregationName());
	copy.setAggregationType(this.getAggregationType());
        Range srcBlueprint = this.getBlueprint();
	copy.setBlueprint(null == srcBlueprint ? null : srcBlueprint.shallowCopy());
	copy.setDeclaredNodeStructure(this.getDeclaredNodeStructure());
	copy.setDescription(this.getDescription());
	copy.setDnNode(this.getDnNode());
	copy.setGetter(this.getGetter());
	copy.setInquiryMethod(this.getInquiryMethod());
	copy.setPassivator(this.getPassivator());
	copy.setPersistenceHandle(this.getPersistenceHandle());
	copy.setSerializable(this.isSerializable());
	copy.setSubject(this.getSubject());
	copy.setSubjectClass(this.getSubjectClass());
	copy.setContext(this.getContext());
	copy.setRangeSurgeon(this.getRangeSurgeon());

	List srcMembers = this.getMembers();
	List copyList = null;
	if(null == srcMembers)
	{
	    copy.setMembers((List)null);
	}
	else
	{
	    Class srcMembersClass = srcMembers.getClass();
	    // The loop only appends deep copies of Range members, each pointed at the new Counter as
	    // its context; other elements are not re-added by the loop.
	    copyList = shallowCopy(srcMembersClass, srcMembers); // throws AggregationException
	    Iterator memberIter = srcMembers.iterator();
	    while(memberIter.hasNext())
	    {
		Object currSrcMember = memberIter.next();
		if(currSrcMember instanceof Range)
		{
		    Range srcRange = (Range)currSrcMember; // Unavoidable cast OK
		    Range copyRange = srcRange.deepCopy();
		    copyRange.setContext(copy);
		    copyList.add(copyRange);
		}
	    }
	    copy.setMembers(copyList);
	}

	Collection srcPKColumns = this.getPrimaryKeyColumns();
	if(null == srcPKColumns)
	{
	    copy.setPrimaryKeyColumns((Collection)null);
	}
	else
	{
	    // Every column must be a String, or the cast below throws ClassCastException.
	    Collection copyPKColumns = new ArrayList(srcPKColumns.size());
	    Iterator srcPKIter = srcPKColumns.iterator();
	    while(srcPKIter.hasNext())
	    {
		String srcPK = (String)srcPKIter.next();
		copyPKColumns.add(srcPK);
	    }
	    copy.setPrimaryKeyColumns(copyPKColumns);
	}
	
	Map srcGroups = this.getGroups();
	if(null == srcGroups)
	{
	    copy.setGroups((Map)null);
	}
	else
	{
	    Map copyGroups = new HashMap(srcGroups.size());
	    Set pkSet = srcGroups.keySet();

	    Iterator pkIter = pkSet.iterator();
	    while(pkIter.hasNext())
	    {
		PrimaryKey srcPK = (PrimaryKey)pkIter.next();
		// Keys are cloned so later changes to a key in the copy cannot reach this Counter's map.
		PrimaryKey copyPK = (PrimaryKey)srcPK.clone();
		// Groups hold the Long count of each key, which is immutable and is shared.
		copyGroups.put(copyPK, srcGroups.get(srcPK));
	    }
	    copy.setGroups(copyGroups);
	}

        return(copy);
    }

    /**
     * Merges the counts of another Counter into a copy of this one: a key's counts add up.
     */
    public Range merge(Range otherRange) throws AggregationException
    {
        if (!(otherRange instanceof Counter))
        {
            String err = "A Counter can only be merged with another Counter";
            log.log(Level.SEVERE, err);
            throw new AggregationException(err);
        }
        // Example: this Counter holds {A:2} and the other holds {A:3, B:1}; the result holds {A:5,
        // B:1}, and neither input changes.
        Counter merged = (Counter)deepCopy();
        Iterator otherIter = ((Counter)otherRange).getGroups().entrySet().iterator();
        while(otherIter.hasNext())
        {
            Map.Entry otherCount = (Map.Entry)otherIter.next();
            Long mine = (Long)merged.getGroups().get(otherCount.getKey());
            long sum = ((Long)otherCount.getValue()).longValue() + ((null == mine)? 0 : mine.longValue());
            // Keys missing here are taken from the other Counter's entries as they are, not
            // cloned.
            merged.getGroups().put(otherCount.getKey(), Long.valueOf(sum));
        }
        return merged;
    }

    /**
     * Divides each count by the divisor (integer division), as Range.average() asks of the
     * merged member.
     */
    public void divide(int divisor) throws AggregationException
    {
        // Values are replaced in place through each entry. Example: a count of 7 with divisor 2
        // becomes 3, and a divisor of zero throws ArithmeticException.
        Iterator countIter = getGroups().entrySet().iterator();
        while(countIter.hasNext())
        {
            Map.Entry count = (Map.Entry)countIter.next();
            count.setValue(Long.valueOf(((Long)count.getValue()).longValue() / divisor));
        }
    }

    /**
     * @return always false; Counters never compare as equal.
     */
     public boolean equals(Object inRHS)
     {
        return(false);
     }
}
