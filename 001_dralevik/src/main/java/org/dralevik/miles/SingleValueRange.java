package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
* <code>SingleValueRange</code> adheres to the production rule of:<pre>
*     (rangeDeclaration)
*     singleValueRange:(subject)(exactValue)</pre>
*
* This particular branch of the range hierarchy assumes that any and
* all of the entities directly underneath have member functions that
* return specific values and that those values can be used to find
* the member in a group.  For example, a group may contain subgroups
* divided by 'cusip'; suppose this in the fixed income arena. If one were
* to say, when querying the filter, "i have cusip 113456891", we would
* need to be positive that we would find the group containing
* securities with that CUSIP.  if we're looking for "XS0134516923",
* however, that wold be, in debt-speak a foreign denominated security,
* and would therefore be contained in the "foreign" range rather than
* the "domestic" range.
*/
public class SingleValueRange<T extends Comparable> extends Range
{
  private static Logger log = Logger.getLogger("org.dralevik.miles");
  private T exactValue = null;
  
  public SingleValueRange() {}
  
  /**
   * A leaf unless "members" is a List; a Range held as members is presumably a List too, so this
   * differs from the sibling classes, which test for Range.
   */
  public boolean isLeafNode()
  {
    if (null != getMembers() && getMembers() instanceof List) return false;
    else return true;
  }

  public T getExactValue()
  {
    return exactValue;
  }
  
  public void setExactValue(T aExactValue) { exactValue = aExactValue; }
  
  /**
   * Only an exact equals match qualifies; a null candidate, an unreadable attribute or an unset
   * exact value all answer false rather than throw.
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
    T value = getExactValue();
    if (value == null) return false;
    // The exact value is the receiver of equals, so a null attribute of interest yields false
    // instead of a NullPointerException.
    return value.equals(aoi);
  }

  /**
   * String members must equal the attribute value exactly, while Range members are matched against
   * it compiled as a regular expression, so "A.*" matches ranges but never the string "A.*" itself
   * unless equal.
   */
  public Range findMembers(Object attributeValue)
    throws AggregationException
  {
    // A null attribute value reaches the instanceof test as false and then fails on getClass, so
    // callers must pass a String.
    if (null == getMembers()) return null;

    if (! (attributeValue instanceof String)) {
      String err = "Cannot process DN nodes of type '" +
        attributeValue.getClass().getName();
      log.log(Level.SEVERE, err);
      throw new AggregationException(err);
    }
    
    String whomString = (String)attributeValue;

    SingleValueRange answer = new SingleValueRange();

    // The result is named after the exact value, not the aggregation name, so getExactValue must
    // be set here or this throws.
    answer.setAggregationName(getExactValue().toString());
    Range srcBlueprint = getBlueprint();
    answer.setBlueprint((null==srcBlueprint)?null:srcBlueprint.shallowCopy());
    answer.setDescription(getDescription());
    answer.setGetter(getGetter());
    // The result starts empty and grows, so it needs a resizable list rather than whatever type
    // this range holds.
    answer.setMembers(new ArrayList()); // "members" must be dynamically sized
    answer.setSubject(getSubject());
    answer.setSubjectClass("[none]");
    answer.setAggregationType(getAggregationType());
    answer.setDeclaredNodeStructure(getDeclaredNodeStructure());
    answer.setTransformerClass(getTransformerClass());
    answer.setExactValue(getExactValue());

    // The attribute value is taken as a pattern; a malformed one throws PatternSyntaxException out
    // of this method.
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
          // Matches are deep-copied so the result can be altered without touching this range's
          // tree.
          answer.members.add(currMemberRange.deepCopy());
        }
      }
    }
    
    return answer;
  }
  
  /**
   * Traverses the range tree along the given DN and composes a response.
   * 
   * "top" in the comments below refers to the current value of 
   * <code>dn.peek().LHS</code>.
   * 
   * top == current subject name (i.e., portfolio.name)
   * top != current subject name && groupRange.get(top) == null  
   *  search sub-ranges for top.name, if found - return subrange found
   *  (namespace is empty, so top.name will not be found, as well)
   * 
   * top != current subject name && groupRange.get(top) != null
   *   filter RHS of top, getting a list of filtered-in items
   *      if top == fund, group range <fund,'ducati'>
   *      filter for fund(s) matching 'ducati', gather match(es)
   * 
   *   check for top.next
   *     if null, this must be a group, so return it
   *     not null
   *       for each in gathered list of filtered-in results
   *          set current range to processed group member
   *          traverse the next node
   * 
   *   when done, group all matched branches into a single list
   *     pass it back to the next higher instance of findDN
   */
  public Range findDN(DN dn)
  throws AggregationException
  {
    // Each level compares its subject class with the left side of the DN head to decide whether to
    // filter here or pass through.
    String subjectClass = getSubjectClass();

    if ((null == subjectClass) || (subjectClass.length() == 0))
    {
      String err = "subject class is not set, cannot process DN '"
        + dn + "'";
      log.log(Level.SEVERE, err);
      throw new AggregationException(err);
    }

    // The DN is consumed as a queue: poll removes the head after it matches, and offer puts it
    // back at the tail.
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
      log.info(logMsg);
      // The head is removed only after a match, so a null result above leaves the DN untouched for
      // the caller.
      dn.poll();
      logMsg = "DN is now " + dn.toString();
      log.info(logMsg);

      // REMEMBER:  dn.peek() is now dn.peek().next
      if (dn.peek() == null) return foundMembers;

      // Each found subtree is searched with its own clone of the DN, so one branch consuming nodes
      // does not shorten the path for its siblings.
      Iterator foundMemberIter = foundMembers.iterator();
      while (foundMemberIter.hasNext()) {
        // must use clone, contents of DN cannot be sullied
        DN dnForSubtree = (DN)dn.clone();
        Object currFoundMember = foundMemberIter.next();
        if (currFoundMember instanceof Range) {
          Range subtree = (Range)currFoundMember;
          Range newSubtreeMembers = subtree.findDN(dnForSubtree);
          // The subtree's members are replaced by its search result, which may be null when
          // nothing deeper matched.
          subtree.setMembers(newSubtreeMembers);
        }
      }

      return foundMembers;
    }

    // A Group held as members is asked directly, and its answer is returned as is, possibly null.
    if (getMembers() instanceof Group)
    {
      Group memberGroup = (Group)getMembers();
      Range nextFound = memberGroup.findDN(dn);

      return nextFound;
    }

    // not a group, so this is a pass-through node.  in order to do that,
    // then, we filter the children and return the findDN result.
    Aggregation answer = new Aggregation();
    answer.setAggregationName(getAggregationName());
    answer.setAggregationType(getAggregationType());
    Range srcBlueprint = getBlueprint();
    answer.setBlueprint((null==srcBlueprint)?null:srcBlueprint.shallowCopy());
    answer.setDeclaredNodeStructure(getDeclaredNodeStructure());
    answer.setDescription(getDescription());
    answer.setGetter(getGetter());
    answer.setInquiryMethod(getInquiryMethod());
    answer.setSubject(getSubject());
    answer.setSubjectClass("[none]");
    answer.setDnNode(topNode);
    answer.setMembers(new ArrayList()); // "members" must be dynamically sized

    // for each member range find the member that matches
    Iterator memberIter = getMembers().iterator();

    while (memberIter.hasNext())
    {
      Object currMember = memberIter.next();
      if (currMember instanceof Range)
      {
        Range possibleRange = (Range)currMember;
        // Each member searches its own copy of the DN, as findDN consumes the DN it is given.
        Range nextFound = possibleRange.findDN((DN)dn.clone());
        if (nextFound != null) answer.getMembers().add(nextFound);
      }
    }

    return answer;
  }

  /**
   * Range fields are set before members, so member copies can be parented to the finished copy
   * through setContext.
   */
  public Range deepCopy()
    throws AggregationException
  {
    SingleValueRange copy = new SingleValueRange();

    // RANGE FIRST, MEMBERS SECOND

    copy.setAggregationName(getAggregationName());
    copy.setAggregationType(getAggregationType());
    Range srcBlueprint = getBlueprint();
    copy.setBlueprint((null==srcBlueprint)?null:srcBlueprint.shallowCopy());
    copy.setDeclaredNodeStructure(getDeclaredNodeStructure());
    copy.setDescription(getDescription());
    copy.setDnNode(getDnNode());
    copy.setExactValue(getExactValue());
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
      List destMembers = null;
      if (srcMembers instanceof Range) {
        // When members is itself a Range, its deep copy stands in as the member list.
        destMembers = ((Range)srcMembers).deepCopy();
      } else {
        destMembers = new ArrayList();
        Iterator memberIter = srcMembers.iterator();
        while (memberIter.hasNext())
        {
          Object currSrcMember = memberIter.next();
          if (currSrcMember instanceof Range)
          {
            Range srcRange = (Range)currSrcMember;
            Range copyRange = srcRange.deepCopy();
            // Copied child ranges point at the new copy, not at the source, as their context.
            copyRange.setContext(copy);
            destMembers.add(copyRange);
          }
          else // *supposedly* this is a String value
          {
            // Non-range members are shared by reference, not copied.
            destMembers.add(currSrcMember);
          }
        }
      }
      copy.setMembers(destMembers);
    }

    return copy;
  }

  /**
   * {@inheritDoc}.  In this particular case, we see if the class of
   * the right-hand operand is <code>SingleValueRange</code>, and if it
   * is, then we look for an exact match of exact values; if they are
   * both null, then we say they equal, nullity being equality, etc.
   */
  public boolean equals(Object inRHS)
  {
    if (null == inRHS) return false;
    
    if (inRHS instanceof SingleValueRange)
    {
      SingleValueRange lhs = this;

      SingleValueRange rhs = (SingleValueRange)inRHS;
      Comparable lhsExactValue = lhs.getExactValue();
      Comparable rhsExactValue = rhs.getExactValue();
      if ((null == lhsExactValue) && (null == rhsExactValue)) return true;
      if ((null != lhsExactValue) && (null == rhsExactValue)) return false;
      if ((null == lhsExactValue) && (null != rhsExactValue)) return false;
      return lhsExactValue.equals(rhsExactValue);
    }
    return false;
  }

  /**
   * The exact value is carried over on top of the base empty copy only when the source is a
   * SingleValueRange.
   */
  public <S extends Range> S emptyRangeCopy(Class<S> factory, S it) throws AggregationException
  {
    S answer = super.emptyRangeCopy(factory, it);
    if (it instanceof SingleValueRange)
    {
      ((SingleValueRange)answer).
        setExactValue(((SingleValueRange)it).getExactValue());
    }
    return answer;
  }
}
