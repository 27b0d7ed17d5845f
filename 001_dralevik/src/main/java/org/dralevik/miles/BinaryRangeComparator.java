package org.dralevik.miles;

import java.util.Comparator;

/**
* The result of the comparator is that<br/>
* an outcome lower than the floor returns<br/>
* a one, an outcome between the floor and<br/>
* ceiling returns a zero, and an outcome<br/>
* higher than the ceiling<br/>
* returns a negative (non-zero) value.<br/>
* <p>
* In the interests of efficiency, <br/>
* this comparator does not check the data<br/>
* type classes of the floor and ceiling, which<br/>
* must both be Long objects.
*/
public class BinaryRangeComparator implements Comparator
{
   /**
    * Not a real ordering. It maps a Long on the right-hand side to 1 when below the floor, 0 when
    * inside, and -1 when above, so it suits a binary search for the range that holds a value.
    */
   public BinaryRangeComparator() { return; }

   public int compare(Object o1, Object o2)
   {
      Long LHSFloor = null;
      Long LHSCeiling = null;
      Long RHSLong = null;

      // If o1 is not a BinaryRange, both bounds stay null and unboxing them throws
      // NullPointerException.
      if(o1 instanceof BinaryRange)
      {
         LHSFloor = (Long)((BinaryRange)o1).getFloor();
         LHSCeiling = (Long)((BinaryRange)o1).getCeiling();
      }

      if(!(o2 instanceof Long))
      {
           throw new IllegalStateException("RHS should be a Long, got a " + o2.getClass().getName());
      }
      RHSLong = (Long)o2;

      long floorLong = LHSFloor.longValue();
      long ceilingLong = LHSCeiling.longValue();
      long rhsLong = RHSLong.longValue();

      // Both ends are treated as inclusive here, whatever the range's own inclusiveness flags say.
      // With floor 10 and ceiling 20, the value 20 returns 0.
      if((rhsLong >= floorLong) && (rhsLong <= ceilingLong)) return(0);
      if(rhsLong < floorLong) return(1);
      return(-1);
   }
}
