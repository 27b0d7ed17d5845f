package org.dralevik.miles;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * <p/>
 * An <code>Aggregation</code> instance is a hierarchical collection of <code>Range</code>
 * objects, such that each level of the hierarchy represents the <i>same</i> domain attribute.
 * </p>
 */
public class Aggregation
    extends Range
{
  private static final Logger log = Logger.getLogger( "org.dralevik.miles" );

  /**
   * <p/>
   * Return a value that indicates whether this <code>Range</code> instance is a leaf node.
   * </p>
   *
   * @return true if descendent is Domain Objects.
   */
  @Override
  public boolean isLeafNode()
  {
    // Answers true when the member list object itself is a Range, not when the members are domain
    // objects.
    if( null != getMembers() && getMembers() instanceof Range )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * The getter used to obtain a member's attribute of interest.
   */
  transient private Method getter = null;

  /**
   * <p/>
   * Return the getter for a member.
   * </p>
   *
   * @return the <code>Method</code> instance for this <code>Range</code>, which could be null.
   */
  @Override
  public Method getGetter()
  {
    return getter;
  }

  /**
   * <p/>
   * Set the getter for a member.
   * </p>
   *
   * @param aGetter
   */
  @Override
  public void setGetter( Method aGetter )
  {
    getter = aGetter;
  }

  /**
   * <p/>
   * Add a new domain member.  Its an error to add a null.
   * </p>
   *
   * @param inNewMember the new member to be added to this Aggregation's associated collection of domain objects.
   * @return true if successfully added, false otherwise.
   */
  @Override
  public boolean add( Object inNewMember )
  {
    // cannot add a null object
    if( null == inNewMember )
    {
      String err = "cannot add() a null member";
      log.log( Level.WARNING, err );
      return false;
    }

    // find the appropriate Range
    Range slot = findRange( inNewMember );
    if( slot == null )
    {
      // Only looked up so the warning can name the member's attribute value.
      Object aoi = null;
      try
      {
        aoi = getAttributeOfInterest( inNewMember );
      }
      catch( AggregationException ex )
      {
        String err = "Unable to find a Range to house new member.  Also, unable to obtain the new member's 'attribute of interest'.";
        log.log( Level.SEVERE, err, ex );
        return false;
      }
      String warn = "Unable to find a Range to house " + aoi;
      log.log( Level.WARNING, warn );
      return false;
    }

    // The chosen subordinate is pointed back at this aggregation before the member is stored.
    slot.setContext( this );
    return slot.add( inNewMember );

  }

  /**
   * <p>
   * Find the appropriate collection of subordinates in which the new member is distributed.
   * </p>
   *
   * @param inNewMember the new member to be distributed.
   * @return the <code>Range</code> in which the new member should be stored, or null if no subordinate <code>Range</code> matches.
   */
  public Range findRange( Object inNewMember )
  {
    List ranges = getMembers();

    if( ranges == null || ranges.size() == 0 )
    {
      String warn = "no subordinate ranges in this aggregation";
      log.log( Level.WARNING, warn );
      return null;
    }

    Object attributeOfInterest = null;

    try
    {
      // The value is fetched but not used in the match; failures here still make the lookup return
      // null. A null getter raises NullPointerException, which is not caught.
      attributeOfInterest = getGetter().invoke( inNewMember,
          (Object[]) null );
    }
    catch( InvocationTargetException ex )
    {
      Throwable cause = ex.getCause();
      String err = "Exception from getter: " + ex;
      log.log( Level.SEVERE, err, cause );
      return null;
    }
    catch( java.lang.IllegalArgumentException ex )
    {
      String err = "IllegalArgumentException when invoking getter";
      log.log( Level.SEVERE, err, ex );
      return null;
    }
    catch( IllegalAccessException ex )
    {
      String err = "IllegalAccessException when invoking getter";
      log.log( Level.SEVERE, err, ex );
      return null;
    }


    Iterator rangeIter = ranges.iterator();
    while( rangeIter.hasNext() )
    {
      Range currRange = (Range) rangeIter.next();
      // First match wins, so the order of subordinates decides where overlapping members go.
      if( currRange.isEligible( inNewMember ) )
      {
        return currRange;
      }
    } // while more subordinate Ranges exist

    // no appropriate subordinate was found
    return null;
  }

  /**
   * <p/>
   * Is the attribute value within this range's containing aggregation attribute.
   * </p>
   * <p>
   * This should only be called on members of a <code>Range</code>.
   * </p>
   *
   * @param inCandidate the object in question
   * @return true if the candidate should be within this <code>Range</code> instance.
   */
  @Override
  public boolean isEligible( Object inCandidate )
  {
    // Eligible when any subordinate Range accepts the candidate; every member must be a Range or
    // the cast fails.
    Iterator subIter = this.iterator();
    while( subIter.hasNext() )
    {
      Range subordinate = (Range) subIter.next();
      if( subordinate.isEligible( inCandidate ) )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * <p>
   * Set the members and make each of them aware of this <code>Aggregation</code>.
   * </p>
   *
   * @param inNewMembers the members of this <code>Range</code> instance, which may not be homogeneous
   */
  @Override
  public void setMembers( List inNewMembers )
  {
    super.setMembers( inNewMembers );

    if( null == getMembers() )
    {
      return;
    }

    // now, tell the members about us
    Iterator memberIter = getMembers().iterator();
    while( memberIter.hasNext() )
    {
      Range currMember = (Range) memberIter.next();

      // its ok if subject is already defined
      if( currMember.getSubject() == null )
      {
        currMember.setSubject( getSubject() );
      }

      // its ok if getter is already defined
      if( currMember.getGetter() == null )
      {
        currMember.setGetter( getGetter() );
      }

      // force the context to be the current instance
      currMember.setContext( this );

    }
  }

  //
  // Factory method(s)
  //

  /**
   * <p/>
   * Return a <code>Range</code> that contains a copy of only those members of this <code>Aggregation</code> instance matching the attributeValue.
   * </p>
   *
   * @param attributeValue this <code>Aggregation</code>'s predecessor's DNNode in a Domain Name.  It must be a (possibly regular expression) <code>String</code>
   * @return a <code>DynamicRange</code>, which effectively contains a copy of only those members matching the <code>attributeValue</code>.
   * @throws org.dralevik.miles.AggregationException when problems arise.
   */
  @Override
  public Range findMembers( Object attributeValue )
      throws AggregationException
  {
    if( null == getMembers() )
    {
      return null;
    }
    else if( !( attributeValue instanceof String ) )
    {
      // A null attributeValue fails the instanceof test and then throws NullPointerException while
      // building this message.
      String err = "Cannot process DN nodes of type '" + attributeValue.
          getClass().getName();
      log.log( Level.SEVERE, err );
      throw new AggregationException( err );
    }

    String whomString = (String) attributeValue;
    DynamicRange answer = new DynamicRange();

    answer.setAggregationName( getAggregationName() );
    Range srcBlueprint = getBlueprint();
    answer.setBlueprint( null == srcBlueprint ? null : srcBlueprint.shallowCopy() );
    answer.setDescription( getDescription() );
    answer.setGetter( getGetter() );

    // now, populate the answer's members
    answer.setMembers( new ArrayList() );
    answer.setSubject( getSubject() );
    answer.setSubjectClass( "[none]" );

    // String members need an exact equals match, while Range members are tested against the value
    // compiled as a regular expression.
    Pattern pattern = Pattern.compile( whomString );
    Iterator memberIter = getMembers().iterator();
    while( memberIter.hasNext() )
    {
      Object currentMember = memberIter.next();
      if( currentMember instanceof String )
      {
        if( currentMember.equals( attributeValue ) )
        {
          answer.add( currentMember );
        }
      }
      else if( currentMember instanceof Range )
      {
        Range currMemberRange = (Range) currentMember;
        if( currMemberRange.matches( pattern ) )
        {
          // Matching Ranges are deep copied, so changing the result leaves this aggregation
          // untouched.
          answer.add( currMemberRange.deepCopy() );
        }
      }
    }

    return answer;
  }

  /**
   * <p/>
   * Return a <code>Range</code> containing the members that match the given domain name.
   * </p>
   *
   * @param dn a domain name.
   * @return a <code>Range</code> (<code>Group</code> or <code>Aggregation</code>) containing the found members.
   * @throws org.dralevik.miles.AggregationException when problems arise.
   */
  @Override
  public Range findDN( DN dn )
      throws AggregationException
  {
    String subjectClass = getSubjectClass();
    if( null == subjectClass || subjectClass.length() == 0 )
    {
      String err = "subject class is not set, cannot process DN '" + dn + "'";
      log.log( Level.SEVERE, err );
      throw new AggregationException( err );
    }

    // extract next value that must match current node
    DNNode<String, String> topNode = dn.peek();

    // match?
    if( subjectClass.equals( topNode.LHS ) )
    {
      Range foundMembers = findMembers( topNode.RHS );

      // if there are no members, then no need
      // to continue
      if( null == foundMembers )
      {
        return null;
      }
      else
      {
        // If !null, then the found members are the members to
        // be used as the context for the remainder of the dn.
        foundMembers.setDnNode( topNode );

        // if there is another node in the domain name, then get their
        // members as well.

        String logMsg = "DN is " + dn.toString() + ", about to remove top element";
        log.info( logMsg );
        // Removing the matched node lets the rest of the DN be handed to subordinates.
        dn.poll();

        logMsg = "DN is now " + dn.toString();
        log.info( logMsg );
        if( dn.peek() == null )
        {
          return foundMembers;
        }
        else
        {
          Iterator foundMemberIter = foundMembers.iterator();
          while( foundMemberIter.hasNext() )
          {
            // Each subtree gets its own clone, since findDN consumes the DN it is given.
            DN dnForSubtree = (DN) dn.clone();
            Object currFoundMember = foundMemberIter.next();

            // strange, but not impossible
            if( currFoundMember instanceof Range )
            {
              Range subtree = (Range) currFoundMember;

              Range newSubtreeMembers = subtree.findDN( dnForSubtree );
              // Replaces the subtree's members with the result of its own search.
              subtree.setMembers( newSubtreeMembers );


            } // found something in current range
          } // process only foundMembers

          // return includes subtrees
          return foundMembers;

        }

      } // found something in current range

    } // subject class matched
    else
    {
      // are we at the leaf?  If so, then we need to return a Group of matching members
      if( getMembers() instanceof Group )
      {
        Group memberGroup = (Group) getMembers();
        Range nextFound = memberGroup.findDN( dn );
        return nextFound;
      }
      else
      {

        Aggregation answer = new Aggregation();

        answer.setAggregationName( getAggregationName() );
        answer.setAggregationType( getAggregationType() );
        Range srcBlueprint = getBlueprint();
        answer.setBlueprint( null == srcBlueprint ? null : srcBlueprint.shallowCopy() );
        answer.setDeclaredNodeStructure( getDeclaredNodeStructure() );
        answer.setDescription( getDescription() );
        answer.setGetter( getGetter() );
        answer.setInquiryMethod( getInquiryMethod() );
        answer.setSubject( getSubject() );
        // Unlike deepCopy, the subject class is not carried over, so a later findDN on this result
        // fails unless it is set again.
        answer.setSubjectClass( "[none]" );

        answer.setDnNode( topNode );

        // now, populate the answer's members
        answer.setMembers( new ArrayList() );

        Iterator memberIter = getMembers().iterator();
        while( memberIter.hasNext() )
        {
          Object currMember = memberIter.next();

          if( currMember instanceof Range )
          {
            Range possibleRange = (Range) currMember;

            // Each member searches its own copy of the DN, as findDN consumes the DN it is given.
            Range nextFound = possibleRange.findDN( (DN) dn.clone() );

            if( nextFound != null )
            {
              answer.getMembers().add( nextFound );

            } // found something in current range
          } // member is a Range
        }

        // return includes subtrees
        return answer;

      } // did not reach leaf level


    } // subject class didn't match

  }

  /**
   * <p/>
   * Make a deep copy of this <code>Aggregation</code>, including copies of its <code>Range</code> members.
   * </p>
   *
   * @throws org.dralevik.miles.AggregationException when problems arise.
   */
  @Override
  public Range deepCopy()
      throws AggregationException
  {
    Aggregation copy = new Aggregation();

    copy.setAggregationName( getAggregationName() );
    copy.setAggregationType( getAggregationType() );
    Range srcBlueprint = getBlueprint();
    copy.setBlueprint( null == srcBlueprint ? null : srcBlueprint.shallowCopy() );
    copy.setDeclaredNodeStructure( getDeclaredNodeStructure() );
    copy.setDescription( getDescription() );
    copy.setDnNode( getDnNode() );
    copy.setGetter( getGetter() );
    copy.setInquiryMethod( getInquiryMethod() );
    copy.setPassivator( getPassivator() );
    copy.setPersistenceHandle( getPersistenceHandle() );
    copy.setSerializable( isSerializable() );
    copy.setSubject( getSubject() );
    copy.setSubjectClass( getSubjectClass() );
    copy.setContext( getContext() );
    copy.setRangeSurgeon( getRangeSurgeon() );

    List srcMembers = this.getMembers();
    if( null == srcMembers )
    {
      copy.setMembers( (List) null );
    }
    else
    {
      Class srcMembersClass = srcMembers.getClass();
      // Starts from an empty list of the same concrete type; only Range members are copied in, so
      // any other members are dropped.
      List copyList = shallowCopy( srcMembersClass,
          srcMembers );

      Iterator memberIter = srcMembers.iterator();
      while( memberIter.hasNext() )
      {
        Object currSrcMember = memberIter.next();
        if( currSrcMember instanceof Range )
        {
          Range srcRange = (Range) currSrcMember;
          Range copyRange = srcRange.deepCopy();
          // Copied subranges point at the new copy, not at the original.
          copyRange.setContext( copy );
          copyList.add( copyRange );
        }
      }

      // now assign the deep members to the copy instance
      copy.setMembers( copyList );
    }

    return copy;
  }

  //// public methods ////
  /**
   * <p/>
   * Return a value that indicates whether this <code>Aggregation</code> instance is equal to the RHS.
   * </p>
   *
   * @return true if the RHS is equivalent to this instance, false otherwise.
   */
  @Override
  public boolean equals( Object inRHS )
  {
    if( null == inRHS )
    {
      return false;
    }


    Aggregation rhs = null;
    if( inRHS instanceof Aggregation )
    {
      rhs = (Aggregation) inRHS;
    }
    else
    {
      return false;
    }

    Method lhsGetter = this.getGetter();
    Method rhsGetter = rhs.getGetter();

    // Equality looks only at the getters, so two aggregations with different members but the same
    // getter, or no getter, compare equal.
    if( lhsGetter == null && rhsGetter == null )
    {
      return true;
    }
    else if( lhsGetter != null && rhsGetter == null )
    {
      return false;
    }
    else if( lhsGetter != null && rhsGetter != null )
    {
      return lhsGetter.equals( rhsGetter );
    }
    else if( lhsGetter == null && rhsGetter != null )
    {
      return false;
    }

    return true;
  }


}
