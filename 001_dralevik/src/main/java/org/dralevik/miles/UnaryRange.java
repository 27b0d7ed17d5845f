package org.dralevik.miles;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
* <code>UnaryRange</code> adheres to the production rule of:<pre>
*     (rangeDeclaration)
*     unaryRange:(subject)(floor)</pre>
*
* This particular branch of the range hierarchy assumes that any and
* all of the entities directly underneath have member functions that
* return specific values and that those values can be used to find
* the member in a group.  For example, a group may contain subgroups
* divided by 'sensitivity'; suppose this in the HR arena. the two
* groups under sensitivity are 'operational' and 'predictive', and, 
* supposing you have mapped the group with the floor 'operational',
* then when drilling from a given employee parent object in search
* for "predictive", you'd fail to find it, but if you were looking
* for "operational", you would descend the tree to that branch.
*
* @param <T> an object that is <code>Comparable</code>
*/
public class UnaryRange<T extends Comparable> extends Range
{
  private static final Logger log = Logger.getLogger("org.dralevik.miles");
  private T floor = null;

  public UnaryRange() {}
  
  // it is a leaf node when "members" is itself a Range
  public boolean isLeafNode()
  {
    if (null != getMembers() && getMembers() instanceof Range) return true;
    else return false;
  }

  public T getFloor()
  {
    return floor;
  }
  
  public void setFloor(T aFloor) { floor = aFloor; }
  
  /**
   * A candidate qualifies when the floor is greater than or equal to its attribute, e.g. floor 10
   * accepts 7 and 10 but not 11.
   */
  public boolean isEligible(Object inCandidate)
  {
    if (inCandidate == null) return false;
    Comparable aoi = null;
    try
    {
      aoi = getAttributeOfInterest(inCandidate);
    }
    catch (AggregationException ex)
    {
      return false;
    }
    if (aoi == null) return false;
    Comparable lower = getFloor();
    if (lower == null) return false;
    if (lower.compareTo(aoi)>=0) return true;
    return false;
  }

  /**
   * A floor given as a String (as configuration gives it) waits here until the getter's
   * return type is known.
   */
  private String deferredFloor = null;

  /**
   * Sets the floor from its String form, made into the getter's return type (which needs a
   * String constructor); without a getter yet, it is made when the getter is set.
   */
  public void setFloorAsString(String inValue)
  {
    deferredFloor = inValue;
    setGetter(getGetter());
  }

  public void setGetter(Method aGetter)
  {
    super.setGetter(aGetter);
    if ((null == aGetter) || (null == deferredFloor)) return;
    try
    {
      floor = (T)aGetter.getReturnType().getConstructor(String.class).newInstance(deferredFloor);
      deferredFloor = null;
    }
    catch (ReflectiveOperationException ex)
    {
      String err = "Unable to make a " + aGetter.getReturnType().getName() + " floor of '" + deferredFloor + "'";
      log.log(Level.SEVERE, err, ex);
      throw new IllegalStateException(err, ex);
    }
  }
  
  /**
   * Only a Range held as members is cloned; a plain member list is left as super.clone produced
   * it.
   */
  public Object clone()
  {
    UnaryRange base = (UnaryRange)super.clone();
    
    // copy the current "members" allocate the destination and set here
    if (getMembers() instanceof Range)
    {
      Range memberToClone = (Range)getMembers();
      Range clonedMember = (Range)memberToClone.clone();
      base.setMembers(clonedMember);
    }
    return base;
  }

  /**
   * Despite the name this takes any T and just sets the floor.
   */
  public void setFloorAsDouble(T inFloor) { setFloor(inFloor); }

  /**
   * {@inheritDoc}.  In this particular case, we create a
   * <code>DynamicRange</code> object to return the members.
   */
  public Range findMembers(Object attributeValue)
    throws AggregationException
  {
    if (null == getMembers()) return null;

    if (! (attributeValue instanceof String)) {
      String err = "Cannot process DN nodes of type '" +
        attributeValue.getClass().getName();
      log.log(Level.SEVERE, err);
      throw new AggregationException(err);
    }
    
    String whomString = (String)attributeValue;
    DynamicRange answer = new DynamicRange();

    answer.setAggregationName(getAggregationName());
    Range srcBlueprint = getBlueprint();
    answer.setBlueprint((null==srcBlueprint)?null:srcBlueprint.shallowCopy());
    answer.setDescription(getDescription());
    answer.setGetter(getGetter());
    answer.setMembers(new ArrayList()); // "members" must be dynamically sized
    answer.setSubject(getSubject());
    answer.setSubjectClass("[none]");
    
    Pattern pattern = Pattern.compile(whomString);

    Iterator memberIter = getMembers().iterator();
    while (memberIter.hasNext())
    {
      Object currentMember = memberIter.next();

      if (currentMember instanceof String) {
        if (currentMember.equals(attributeValue)) {
          answer.add(currentMember);
        }
      }
      else if (currentMember instanceof Range)
      {
        Range currMemberRange = (Range)currentMember;
        if (currMemberRange.matches(pattern))
        {
          answer.add(currMemberRange.deepCopy());
        }
      }
    }

    return answer;
  }

  public Range findDN(DN dn)
    throws AggregationException
  {
    String subjectClass = getSubjectClass();

    if ((null == subjectClass) || (subjectClass.length() == 0))
    {
      String err = "subject class is not set, cannot process DN '"
        + dn + "'";
      log.log(Level.SEVERE, err);
      throw new AggregationException(err);
    }

    DNNode<String, String> topNode = dn.peek();

    if (subjectClass.equals(topNode.LHS))
    {
      // if the memberFinder (see "members") doesn't recognize elements
      // of another subclass, but answers back with something that makes
      // sense for *its* class, you're going to miss that data item.
      
      Range foundMembers = findMembers(topNode.RHS);
      
      if (null == foundMembers) return null;
      else
      {
        foundMembers.setDnNode(topNode);
      }

      // now have to send the child ranges *and* the children of each
      // into the search
      String logMsg = "DN is " + dn.toString() + ", about to remove top element";
      // These DN traces are logged at WARNING here, unlike the INFO level of the sibling classes.
      log.log(Level.WARNING, logMsg);
      dn.poll();
      logMsg = "DN is now " + dn.toString();
      log.log(Level.WARNING, logMsg);

      // REMEMBER:  dn.peek() is now dn.peek().next
      if (dn.peek() == null) return foundMembers;

      // so now we "drill in" if one exists - "one" is keyed by "RHS" of top
      Range nextFound = foundMembers.findDN(dn);
      if (null == nextFound)
      {
        // the head goes back in front, so the DN reads as it did on entry
        ((Deque<DNNode<String,String>>)dn.getNodes()).addFirst(topNode);
        return null;
      }
      else
      {
        nextFound.setDnNode(topNode);
        return nextFound;
      }
    }

    if (getMembers() instanceof Group)
    {
      Group memberGroup = (Group)getMembers();
      Range nextFound = memberGroup.findDN(dn);

      // A null result from the group means not found.
      if (nextFound != null) nextFound.setDnNode(topNode);
      return nextFound;
    }

    // not a group, so this is a pass-through node: return the first
    // non-null findDN result among the member ranges.
    Iterator memberIter = getMembers().iterator();

    while (memberIter.hasNext())
    {
      Object currMember = memberIter.next();
      if (currMember instanceof Range)
      {
        Range possibleRange = (Range)currMember;
        Range nextFound = possibleRange.findDN(dn);

        if (null != nextFound)
        {
          nextFound.setDnNode(topNode);
          return nextFound;
        }
      }
    }

    return null;

  }

  public Range deepCopy()
    throws AggregationException
  {
    UnaryRange copy = new UnaryRange();

    // RANGE FIRST, MEMBERS SECOND

    copy.setAggregationName(getAggregationName());
    copy.setAggregationType(getAggregationType());
    Range srcBlueprint = getBlueprint();
    copy.setBlueprint((null==srcBlueprint)?null:srcBlueprint.shallowCopy());
    copy.setDeclaredNodeStructure(getDeclaredNodeStructure());
    copy.setDescription(getDescription());
    copy.setDnNode(getDnNode());
    copy.setFloor(getFloor());
    copy.setGetter(getGetter());
    copy.setInquiryMethod(getInquiryMethod());
    copy.setPassivator(getPassivator());
    copy.setPersistenceHandle(getPersistenceHandle());
    copy.setSerializable(isSerializable());
    copy.setSubject(getSubject());
    copy.setSubjectClass(getSubjectClass());

    copy.setContext(getContext());
    copy.setRangeSurgeon(getRangeSurgeon());

    // <code>members</code> is a list of <code>Range</code> entities
    // and other stuff.
    List srcMembers = getMembers();
    if (null == srcMembers) copy.setMembers((List)null);
    else
    {
      Class srcMembersClass = srcMembers.getClass();
      // a Range held as members (such as a Counter) is deep-copied whole
      List copyList = (srcMembers instanceof Range)? ((Range)srcMembers).deepCopy() : shallowCopy(srcMembersClass, srcMembers);
      // only range members are deep-copied into the new list
      Iterator memberIter = srcMembers.iterator();
      while (memberIter.hasNext())
      {
        Object currSrcMember = memberIter.next();
        if (currSrcMember instanceof Range)
        {
          Range srcRange = (Range)currSrcMember;
          Range copyRange = srcRange.deepCopy();
          // Unlike the sibling classes, copied child ranges get this range's context rather than
          // the new copy.
          copyRange.setContext(getContext());
          copyList.add(copyRange);
        }
      }
      copy.setMembers(copyList);
    }

    return copy;
  }

  /**
   * {@inheritDoc}.  In this particular case, we see if the class of
   * the right-hand operand is <code>UnaryRange</code>, and if it
   * is, then we look for an exact match of floors; if they are
   * both null, then we say they equal, nullity being equality, etc.
   */
  public boolean equals(Object inRHS)
  {
    if (null == inRHS) return false;
    if (inRHS instanceof UnaryRange)
    {
      UnaryRange lhs = this;
      UnaryRange rhs = (UnaryRange)inRHS;
      Comparable lhsFloor = lhs.getFloor();
      Comparable rhsFloor = rhs.getFloor();
      if ((null == lhsFloor) && (null == rhsFloor)) return true;
      if ((null != lhsFloor) && (null == rhsFloor)) return false;
      if ((null == lhsFloor) && (null != rhsFloor)) return false;
      return lhsFloor.equals(rhsFloor);
    }
    return false;
  }
}
