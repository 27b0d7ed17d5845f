package org.dralevik.miles;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The key of a candidate object: the values of its key columns, each a getter
 * Method or the name of a public no-argument getter.  Keys with equal column
 * values are equal.
 */
public class PrimaryKey implements Cloneable, Serializable
{
    private static final Logger log = Logger.getLogger("org.dralevik.miles");

    /**
     * Getter results in column order; the same columns in another order give an unequal key.
     */
    private List values = null;

    public PrimaryKey(Object inCandidate, Collection inColumns)
    throws AggregationException
    {
        // An empty column collection is allowed and gives an empty key, equal to every other empty
        // key.
        if ((null == inCandidate) || (null == inColumns))
        {
            String err = "Cannot build a PrimaryKey from a null candidate or null key columns";
            log.log(Level.SEVERE, err);
            throw new AggregationException(err);
        }
        values = new ArrayList(inColumns.size());
        Iterator columnIter = inColumns.iterator();
        while (columnIter.hasNext())
        {
            Object column = columnIter.next();
            String columnName = (column instanceof Method)? ((Method)column).getName() : String.valueOf(column);
            try
            {
                // A Method column is invoked as given; a name is looked up as a public no-argument
                // method of the candidate's runtime class.
                Method getter = (column instanceof Method)? (Method)column
                    : inCandidate.getClass().getMethod(columnName, (Class[])null);
                // A null getter result is kept as a null entry and still takes part in equality.
                values.add(getter.invoke(inCandidate, (Object[])null));
            }
            catch (NoSuchMethodException ex)
            {
                String err = "No key column '" + columnName + "' in " + inCandidate.getClass().getName();
                log.log(Level.SEVERE, err, ex);
                throw new AggregationException(err, ex);
            }
            catch (InvocationTargetException ex)
            {
                String err = "InvocationTargetException when reading key column '" + columnName + "'";
                // The log shows the getter's own exception, while the thrown wrapper keeps the
                // InvocationTargetException.
                log.log(Level.SEVERE, err, ex.getCause());
                throw new AggregationException(err, ex);
            }
            catch (IllegalAccessException | IllegalArgumentException ex)
            {
                String err = ex.getClass().getName() + " when reading key column '" + columnName + "'";
                log.log(Level.SEVERE, err, ex);
                throw new AggregationException(err, ex);
            }
        }
    }

    /**
     * @return the key column values, in column order, as text (what XML shows of a key)
     */
    public String getColumnValues()
    {
        return values.toString();
    }

    public Object clone()
    {
        try
        {
            PrimaryKey copy = (PrimaryKey)super.clone();
            // The copy gets its own list; the value objects in it are shared.
            copy.values = new ArrayList(values);
            return copy;
        }
        catch (CloneNotSupportedException ex)
        {
            // Not reached, since this class is Cloneable.
            return null;
        }
    }

    public boolean equals(Object inOther)
    {
        // Equality and hash rest on the values only, so a key changed after it is put in a map is
        // no longer found there.
        return (inOther instanceof PrimaryKey) && values.equals(((PrimaryKey)inOther).values);
    }

    public int hashCode()
    {
        return values.hashCode();
    }

    public String toString()
    {
        return getColumnValues();
    }
}
