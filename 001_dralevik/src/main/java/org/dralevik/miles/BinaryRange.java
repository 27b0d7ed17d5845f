package org.dralevik.miles;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* <strong>
* BinaryRange is a range that has two properties - a ceiling and a floor.
* A candidate belongs to the range when isEligible() accepts it.<br/>
* </strong>
*/
public class BinaryRange<MemberType> extends DynamicRange
{
   private static final Logger log = Logger.getLogger("org.dralevik.miles");

   /**
    * By default ranges are [a,b), meaning that the ceiling for
    * a range is not a member, but the floor for ranges is PART of the range
    */
   private boolean floorIsInclusive = true;
   public boolean getFloorIsInclusive() { return this.floorIsInclusive; }

   private boolean ceilingIsInclusive = false;
   private MemberType floor = null;
   private MemberType ceiling = null;

   /**
   * @return true unless the first member is itself a List.
   */
   public boolean isLeafNode()
   {
      List oneLevelDown = getMembers();
      if((null != oneLevelDown) && (0 != oneLevelDown.size()))
      {
         Object firstUnderling = oneLevelDown.get(0);
         // Only the first member is inspected, so a list that mixes Lists and plain members is
         // classed by whatever sits at index 0. An empty or null member list counts as a leaf.
         if(firstUnderling instanceof List) return(false);
         return(true);
      }
      return(true);
   }

   public Class getMemberTypeClass()
   {
      // Throws NullPointerException when no floor is set, because the class is taken from the
      // floor value itself.
      return(getFloor().getClass());
   }

   public Object clone()
   {
      // The clone is built from the blueprint, not from this range: floor, ceiling and aggregation
      // name are not carried over. Its members become a clone of the blueprint, or null when there
      // is none.
      BinaryRange<MemberType> newOne = new BinaryRange<MemberType>();
      try
      {
         Range srcBlueprint = this.getBlueprint();
         newOne.setBlueprint(null == srcBlueprint ? null : srcBlueprint.shallowCopy());
      }
      catch(AggregationException ex)
      {
            String err = "AggregationException from BinaryRange.getBlueprint().deepCopy()";
            log.log(Level.SEVERE, err);
            // The failure comes from shallowCopy(), whatever the message text says, and it is
            // rethrown unchecked because clone() cannot declare AggregationException.
            throw new IllegalStateException(err, ex);
      }
      newOne.setGetter(this.getGetter());
      newOne.setSubject(this.getSubject());
      newOne.setSubjectClass(this.getSubjectClass());
      newOne.setCeilingIsInclusive(this.getCeilingIsInclusive());
      newOne.setFloorIsInclusive(this.getFloorIsInclusive());
      Range newMembers = null;
      if(null != this.getBlueprint())
      {
          newMembers = (Range)this.getBlueprint().clone();
      }
      newOne.setMembers(newMembers);
      return(newOne);
   }

   public void setFloorIsInclusive(boolean aFloorIsInclusive) { this.floorIsInclusive = aFloorIsInclusive; }
   public boolean getCeilingIsInclusive() { return this.ceilingIsInclusive; }
   public void setCeilingIsInclusive(boolean aCeilingIsInclusive) { this.ceilingIsInclusive = aCeilingIsInclusive; }
   public MemberType getFloor() { return this.floor; }
   /**
   * @return A string representing the earliest time
   * in this range. If your entry isn't a time/date, use
   * getFloor() instead -- this just returns a value of
   * floor readable during debugging.
   */
    public String getEarliestTime()
    {
       SimpleDateFormat fmtYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
       SimpleDateFormat fmtMMDDYYYY = new SimpleDateFormat("MM/dd/yyyy");

       // With no floor, the aggregation name is tried as an MM/dd/yyyy date and reformatted. For
       // example "03/07/2021" becomes "2021-03-07"; anything unparseable gives "[NOT SET]".
       if(null == this.getFloor())
       {
           String otherTry = this.getAggregationName();
           if(null != otherTry)
           {
              try
              {
                 Date dateFromName = fmtMMDDYYYY.parse(otherTry);
                 return(fmtYYYYMMDD.format(dateFromName));
              }
              catch(ParseException ex)
              {
                return("[NOT SET]");
              }
           }
           else
           {
               return("[NOT SET]");
           }
       }
       // The floor must be a Long of epoch milliseconds here, or the cast throws
       // ClassCastException.
       return("" + new Timestamp(((Long)this.getFloor()).longValue()));
    }

   public void setFloor(MemberType aFloor) { this.floor = aFloor; }
   public MemberType getCeiling() { return this.ceiling; }
    /**
    * @return A string representing the latest time
    * in this range. If your entry isn't a time/date, use
    * getCeiling() instead -- this just returns a value of
    * ceiling readable during debugging.
    */
    public String getLatestTime()
    {
        SimpleDateFormat fmtYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat fmtMMDDYYYY = new SimpleDateFormat("MM/dd/yyyy");

        // Same fallback as getEarliestTime(): the aggregation name stands in for a missing
        // ceiling.
        if(null == this.getCeiling())
        {
            String otherTry = this.getAggregationName();
            if(null != otherTry)
            {
               try
               {
                  Date dateFromName = fmtMMDDYYYY.parse(otherTry);
                  return(fmtYYYYMMDD.format(dateFromName));
               }
               catch(ParseException ex)
               {
                 return("[NOT SET]");
               }
            }
            else
            {
                return("[NOT SET]");
            }
        }
       // The ceiling must be a Long of epoch milliseconds, as for getEarliestTime().
       return("" + new Timestamp(((Long)this.getCeiling()).longValue()));
    }
    public void setCeiling(MemberType aCeiling) { this.ceiling = aCeiling; }

    /**
    * @return true iff the candidate's attribute of interest lies
    * between floor and ceiling, honouring their inclusiveness.
    */
    public boolean isEligible(Object inCandidate)
    {
        // A null candidate, a failed attribute lookup, or a missing floor or ceiling all reject
        // the candidate; no exception reaches the caller.
        if (inCandidate == null) return(false);

       Comparable aoi = null;

       try
       {
            aoi = getAttributeOfInterest(inCandidate);
       }
       catch(AggregationException ex)
       {
           return(false);
       }
       if (aoi == null) return(false);

       Comparable low = (Comparable) this.getFloor();

       if (low == null) return(false);

       Comparable high = (Comparable) this.getCeiling();

       if(high == null) return(false);

       // Each bound is tested against its own inclusiveness flag. With the default [a,b) and a=10,
       // b=20, the value 10 is accepted and 20 is rejected.
       if (floorIsInclusive&&(low.compareTo(aoi) > 0)) return(false);
       if (!floorIsInclusive&&(low.compareTo(aoi) >= 0)) return(false);
       if (ceilingIsInclusive&&(high.compareTo(aoi) < 0)) return(false);
       if (!ceilingIsInclusive&&(high.compareTo(aoi) <= 0)) return(false);

       return(true);
    }

    /**
     * @return A deep copy of this Range; member
     * Ranges are deep-copied as well.
     */
    public Range deepCopy() throws AggregationException
    {
	BinaryRange<MemberType> copy = new BinaryRange<MemberType>();
	copy.setAggregationName(this.getAggregationName());
	copy.setAggregationType(this.getAggregationType());
        Range srcBlueprint = this.getBlueprint();
	copy.setBlueprint(null == srcBlueprint ? null : srcBlueprint.shallowCopy());
	copy.setCeiling(this.getCeiling());
	copy.setCeilingIsInclusive(this.getCeilingIsInclusive());
	copy.setDeclaredNodeStructure(this.getDeclaredNodeStructure());
	copy.setDescription(this.getDescription());
	copy.setDnNode(this.getDnNode());
	copy.setFloor(this.getFloor());
	copy.setFloorIsInclusive(this.getFloorIsInclusive());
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
	    // The cast picks the List overload of setMembers for the null argument.
	    copy.setMembers((List)null);
	}
	else
	{
	    // A member list that is itself a Range is deep-copied whole. Otherwise only its Range
	    // elements are deep-copied; other elements are carried over as they are.
	    if(srcMembers instanceof Range)
	    {
		Range srcRange = (Range)srcMembers;
		copyList = srcRange.deepCopy();
	    }
	    else
	    {
		copyList = new ArrayList();
		Iterator memberIter = srcMembers.iterator();
		while(memberIter.hasNext())
		{
		    Object currSrcMember = memberIter.next();
		    if(currSrcMember instanceof Range)
		    {
			Range srcRange = (Range)currSrcMember; // Unavoidable cast OK
			Range copyRange = srcRange.deepCopy();
			// Each copied child is re-parented to the new range, not to this one.
			copyRange.setContext(copy);
			copyList.add(copyRange);
		    }
		    else copyList.add(currSrcMember);
		}
	    }
	    copy.setMembers(copyList);
	}

	return(copy);
    }

    public <T> T shallowCopy(Class<T> factory, T source) throws AggregationException
    {
	T dest = emptyCopy(factory, source);
	if(dest instanceof BinaryRange)
	{
	    BinaryRange destRange = (BinaryRange)dest;
	    BinaryRange sourceRange = (BinaryRange)source;
	    destRange.setAggregationName(sourceRange.getAggregationName());
	    destRange.setAggregationType(sourceRange.getAggregationType());
	    // The blueprint is read from this object, not from source, so the two must be the same
	    // range for the result to match source.
	    Range srcBlueprint = this.getBlueprint();
	    destRange.setBlueprint(null == srcBlueprint ? null : srcBlueprint.shallowCopy());
	    destRange.setDeclaredNodeStructure(sourceRange.getDeclaredNodeStructure());
	    destRange.setDescription(sourceRange.getDescription());
	    destRange.setDnNode(sourceRange.getDnNode());
	    destRange.setGetter(sourceRange.getGetter());
	    destRange.setInquiryMethod(sourceRange.getInquiryMethod());
	    destRange.setPassivator(sourceRange.getPassivator());
	    destRange.setPersistenceHandle(sourceRange.getPersistenceHandle());
	    destRange.setSerializable(sourceRange.isSerializable());
	    destRange.setSubject(sourceRange.getSubject());
	    destRange.setSubjectClass(sourceRange.getSubjectClass());
	    destRange.setTransformerClass(sourceRange.getTransformerClass());
	    destRange.setCeiling(sourceRange.getCeiling());
	    destRange.setCeilingIsInclusive(sourceRange.getCeilingIsInclusive());
	    destRange.setFloor(sourceRange.getFloor());
	    destRange.setFloorIsInclusive(sourceRange.getFloorIsInclusive());
	}

	return(dest);
    }

    /**
    * @param inRHS A Range of identical class to this Range.
    * @return true When the floors and ceilings are equal.
    */
    public boolean equals(Object inRHS)
    {
	if(null == inRHS) return(false);
	if(inRHS instanceof BinaryRange)
	{
	    BinaryRange rhs = (BinaryRange)inRHS;
	    BinaryRange lhs = this;

	    Object rhsFloor = rhs.getFloor();
	    Object lhsFloor = lhs.getFloor();

	    if((null == lhsFloor) && (null != rhsFloor)) return(false);
	    if((null != lhsFloor) && (null == rhsFloor)) return(false);
	    // Null floors match only null floors, and null ceilings only null ceilings. Inclusiveness
	    // flags are not compared, so [a,b) equals [a,b].
	    if((null != lhsFloor) && (null != rhsFloor)) if(!lhsFloor.equals(rhsFloor)) return(false);

	    Object rhsCeiling = rhs.getCeiling();
	    Object lhsCeiling = lhs.getCeiling();

	    if((null == lhsCeiling) && (null != rhsCeiling)) return(false);
	    if((null != lhsCeiling) && (null == rhsCeiling)) return(false);
	    if((null != lhsCeiling) && (null != rhsCeiling)) if(!lhsCeiling.equals(rhsCeiling)) return(false);

	    // Reaching here means both pairs already compared equal. This line is only a guard for the
	    // all-null case before the final comparisons, which also take one null pair.
	    if((null == lhsFloor) && (null == rhsFloor) && (null == lhsCeiling) && (null == rhsCeiling)) return(true);

	    return(Objects.equals(lhsFloor, rhsFloor) && Objects.equals(lhsCeiling, rhsCeiling));
	}

	return(false);
    }
}
