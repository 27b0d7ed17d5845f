package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A group-by Range: it keys what it holds (its groups) by the PrimaryKey that
 * its key columns give for each candidate.  The key columns are getters of the
 * candidates, set as Methods or names, or as the comma-separated names of the
 * <code>groupBy</code> property.  A Range whose members are a Group hands the
 * rest of a DN to it.
 */
public abstract class Group extends Range
{
    /**
     * Groups held, keyed by the PrimaryKey built from each candidate's key columns.
     */
    private Map groups = new HashMap();

    private Collection primaryKeyColumns = null;

    public Map getGroups() { return groups; }

    public void setGroups(Map inGroups) { groups = inGroups; }

    public Collection getPrimaryKeyColumns() { return primaryKeyColumns; }

    public void setPrimaryKeyColumns(Collection inColumns) { primaryKeyColumns = inColumns; }

    /**
     * @return the key columns' getter names, comma separated
     */
    public String getGroupBy()
    {
        // With no key columns set the answer is null, not an empty string.
        if (null == primaryKeyColumns) return null;
        StringBuilder answer = new StringBuilder();
        Iterator columnIter = primaryKeyColumns.iterator();
        while (columnIter.hasNext())
        {
            Object column = columnIter.next();
            // A Method column shows by its name, so setGroupBy(getGroupBy()) gives back names,
            // never Methods.
            answer.append(column instanceof java.lang.reflect.Method ? ((java.lang.reflect.Method)column).getName() : column);
            if (columnIter.hasNext()) answer.append(',');
        }
        return answer.toString();
    }

    /**
     * @param inGetterNames the key columns' getter names, comma separated
     */
    public void setGroupBy(String inGetterNames)
    {
        Collection columns = new ArrayList();
        // Commas and spaces both split, so "a, b" and "a,,b" both give [a, b]; an empty string
        // gives an empty column list.
        StringTokenizer lex = new StringTokenizer(inGetterNames, ", ");
        while (lex.hasMoreTokens())
        {
            columns.add(lex.nextToken());
        }
        setPrimaryKeyColumns(columns);
    }

    /**
     * Returns the Range that answers for the given member criteria.
     */
    public abstract Range findMember(Object criteria) throws AggregationException;

    /**
     * Several members and a DN are looked up the same way as one member, the argument passed on as
     * criteria.
     */
    public Range findMembers(Object criteria) throws AggregationException
    {
        return findMember(criteria);
    }

    public Range findDN(DN dn) throws AggregationException
    {
        return findMember(dn);
    }

    /**
     * A candidate is eligible when its key can be built from the key columns.
     */
    public boolean isEligible(Object inCandidate)
    {
        try
        {
            // A PrimaryKey is eligible as it stands; for anything else, eligibility rests on the
            // key building without an exception.
            return (inCandidate instanceof PrimaryKey) || (null != new PrimaryKey(inCandidate, getPrimaryKeyColumns()));
        }
        catch (AggregationException ex)
        {
            // Null key columns or a missing or failing getter land here.
            return false;
        }
    }
}
