package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The <code>StaticRange</code> class is a sub-class of
 * {@link org.dralevik.miles.Range} whose members are held
 * in a copy-on-write list.
 */
public class StaticRange extends Range
{
  private static final Logger log = Logger.getLogger("org.dralevik.miles");

  /**
   * Members start as a copy-on-write list so iteration in the search methods sees a stable
   * snapshot while other threads add.
   */
  public StaticRange() 
  {
    super.setMembers(new CopyOnWriteArrayList());
  }

  // can tell if it's a leaf node by looking at
  // 'members' and seeing if it's a Range.
  public boolean isLeafNode()
  {
    if (null != getMembers() && getMembers() instanceof Range) return true;
    else return false;
  }
  
  /**
   * The clone gets its own member list; Range members are cloned into it, and string members
   * are carried over.
   */
  public Object clone()
  {
    StaticRange newRange = null;

    newRange = (StaticRange)super.clone();
    
    // cannot use the same one as before
    List newMembers = new CopyOnWriteArrayList();
    Iterator sourceMembersIter = getMembers().iterator();
    while(sourceMembersIter.hasNext())
    {
      // sourceMember can be a Range or something else; only ranges are cloned
      Object sourceMember = sourceMembersIter.next();
      if (sourceMember instanceof Range)
      {
        Range copy = (Range)((Range)sourceMember).clone();
        newMembers.add(copy);
      }
      else newMembers.add(sourceMember);
    }

    newRange.setMembers(newMembers);
    return newRange;
  }
  
  /**
   * Eligible when any Range member accepts; string members accept nothing.
   */
  public boolean isEligible(Object inCandidate)
  {
    Iterator subIter = iterator();
    while (subIter.hasNext())
    {
      Object subordinate = subIter.next();
      if ((subordinate instanceof Range) && ((Range)subordinate).isEligible(inCandidate)) return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}.  In this case, the matching members are
   * collected into a new <code>DynamicRange</code>: string
   * members that equal the attribute value and range members
   * that match it as a pattern (the latter deep-copied).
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
    answer.setMembers(new ArrayList()); // "members" is dynamically sized
    answer.setSubject(getSubject());
    answer.setSubjectClass("[none]");

    // A malformed attribute value throws PatternSyntaxException here.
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
      log.info(logMsg);
      // The head is polled only after a match; on a null result from the drill-in it is put
      // back in front so the caller's DN stays usable.
      dn.poll();
      logMsg = "DN is now " + dn.toString();
      log.info(logMsg);

      // REMEMBER:  dn.peek() is now dn.peek().next
      if (dn.peek() == null) return foundMembers;

      // so now we "drill in" if one exists - "one" is keyed by "RHS" of top
      Range nextFound = foundMembers.findDN(dn);
      if (nextFound == null)
      {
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

    // not a group, so this is a pass-through node.  in order to do that,
    // then, we filter the children and return the findDN result.
    StaticRange answer = new StaticRange();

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
        // Each child searches its own copy of the DN, as findDN consumes the DN it is given.
        Range nextFound = possibleRange.findDN((DN)dn.clone());
        if (nextFound != null)
        {
          if (nextFound instanceof Range)
          {
            Range nextFoundRange = nextFound;
            nextFoundRange.setDnNode(topNode);
          }
          answer.getMembers().add(nextFound);
        }
      }
    }

    if (answer instanceof Range) {
      Range answerRange = (Range)answer;
      answerRange.setDnNode(topNode);
    }
    return answer;
  }

  public Range deepCopy()
    throws AggregationException
  {
    StaticRange copy = new StaticRange();

    // RANGE FIRST, MEMBERS SECOND

    copy.setAggregationName(getAggregationName());
    copy.setAggregationType(getAggregationType());
    Range srcBlueprint = getBlueprint();
    copy.setBlueprint((null==srcBlueprint)?null:srcBlueprint.shallowCopy());
    copy.setDeclaredNodeStructure(getDeclaredNodeStructure());
    copy.setDescription(getDescription());
    copy.setDnNode(getDnNode());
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

      // The copy keeps the list class of the source members, for example copy-on-write, and is
      // then filled with range deep copies only.
      List copyList = shallowCopy(srcMembersClass, srcMembers);
      
      // only range members are deep-copied into the new list
      Iterator memberIter = srcMembers.iterator();
      while (memberIter.hasNext())
      {
        Object currSrcMember = memberIter.next();
        if (currSrcMember instanceof Range)
        {
          Range srcRange = (Range)currSrcMember;
          Range copyRange = srcRange.deepCopy();
          // Copied child ranges get the new copy as their context.
          copyRange.setContext(copy);
          copyList.add(copyRange);
        }
      }
      copy.setMembers(copyList);
    }

    return copy;
  }

  /**
   * {@inheritDoc}.  By default, this particular
   * class returns <code>false</code> unless the
   * inheriting class redefines this method.
   */
  public boolean equals(Object inRHS)
  {
    // Always false, even for the same object, so lookups by equals in collections never find a
    // StaticRange.
    return false;
  }
}
