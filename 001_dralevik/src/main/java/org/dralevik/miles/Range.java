package org.dralevik.miles;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dralevik.DralevikException;
import org.dralevik.backbeat.transformer.Transformer;
import org.dralevik.chambers.Passivator;

/**
 *  Base class for defining hierarchical aggregations.  The members of a Range are
 *  either leaf objects or nested Range instances, so any number of aggregation levels
 *  can be built up; branches need not have the same depth ("ragged" hierarchies).
 **/
public abstract class Range implements List, Cloneable, Serializable
       {

   /**
    * If nodes of this Range have "parents", then this attribute is set to a reference to that 
    * parent Range.
    */
   private Range context = null;

   /**
    * <P> Used to passivate this Range. </P>
    * <P> A null value for this attribute prevents the Range from being used with passivating
    * operations. </P>
    **/
   private Passivator passivator = null;

   /**
    *  DNNode information for this Range (a copy of the node that was set).
    **/
   private DNNode dnNode = null;

   /**
    *  Temporary storage.
    **/
   protected String deferredGetterName = null;
   
   /**
    *  if true, this instance can be serialized; otherwise it will not be serialized
    *  (default is true). 
   **/
   private boolean serializable = true;

   /**
    *  If this instance is currently persisted, the "handle" to get it back.
    **/
   private transient Long persistenceHandle = null;
   
   protected static final Logger log = Logger.getLogger("org.dralevik.miles");
   
   private static final String lottaTabs = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";

   /**
    *  Description of this Range.
    **/
   private String description = null;

   /**
    *  Class of objects this Range will hold.
    **/
   private Class subject = null;

   /**
    *  String representation of the subject Class.
    **/
   private String subjectClass = null;

   /**
    *  Gets attribute of interest for this Range.
    **/
   private transient Method getter = null;

   protected List members = null;
   
   private String aggregationName;
   
   /**
    *  Method invoked on this Range by matches().
    **/
   private transient Method inquiryMethod = null;

    private boolean deferredInquiryMethod = false;

    /**
     *  Temporary storage; holds the inquiry method's name across serialization.
     **/
    private String deferredInquiryMethodName = null;

   /**
    *  Aggregation type of this Range.
    **/
   private String aggregationType = null;

   /**
    *  The declared node structure of this Range.
    **/
   private String declaredNodeStructure = null;

   /**
    *  Holds the fully qualified class name of the transformer being used on this Range.
    **/
   private String transformerClassName = null;

   /**
    *  Holds the Class of the transformer being used on this Range.
    **/
   private Class transformerClass = null;

   /**
    *  Operates on this Range when prune() is called.
    **/
   private RangeSurgeon rangeSurgeon = null;

   /**
    *  Temporary storage for resolving the rangeSurgeon.
    **/
   protected Class<RangeSurgeon> surgeonClass = null;

   /**
    *  Methods cannot be serialized, so the names of the getter and the inquiry method
    *  are recorded before the default serialization.
    **/
   private void writeObject(ObjectOutputStream oos)
   throws IOException
   {
      // Methods cannot be serialized, so the getter's name is recorded here. A Range that has
      // neither a recorded name nor a getter cannot be written, and serialization fails with an
      // IOException.
      if (null == deferredGetterName)
      {
         if (null == getter)
         {
            String err = "deferredGetterName is null and getter is too";
            throw new IOException(err);
         }
         deferredGetterName = getter.getName();
      }
      // A missing inquiry method is allowed. Its name is written as "" and readObject treats that
      // value as meaning "none".
      if (null == deferredInquiryMethodName)
      {
         if (null == inquiryMethod)
         {
            String warn = "deferredInquiryMethodName is null and so is inquiryMethod";
            log.log(Level.WARNING, warn);
            deferredInquiryMethodName = "";
         }
         else
         {
            deferredInquiryMethodName = inquiryMethod.getName();
         }
      }
      // Runs last, so the deferred names filled in above are part of the default serialized form.
      oos.defaultWriteObject();
   }

   /**
    *  Restores the getter and the inquiry method from their recorded names.
    **/
   private void readObject(ObjectInputStream ois)
   throws IOException, ClassNotFoundException
   {
      // The default fields, including the deferred names, must be read before the transient
      // Methods can be looked up from them.
      ois.defaultReadObject();
      try
      {
         // If the subject Class was not restored, setGetterName only keeps the name and leaves
         // getter null.
         setGetterName(deferredGetterName);
      }
      catch (NoSuchMethodException ex)
      {
         String err = "Unable to find method '" + deferredGetterName + "'";
         log.log(Level.SEVERE, err, ex);
         throw new IllegalStateException(err, ex);
      }
      String inquiryMethodName = deferredInquiryMethodName;
      // an empty name means no inquiry method was set when this Range was written
      if ("".equals(inquiryMethodName))
      {
         // The getter is already restored at this point. Returning early leaves inquiryMethod
         // null, which matches the state the Range had when it was written.
         return;
      }
      try
      {
         // The lookup uses this Range's own class, so the inquiry method must be a public
         // no-argument method of the concrete subclass.
         setInquiryMethodName(inquiryMethodName);
      }
      catch (NoSuchMethodException ex)
      {
         String err = "Unable to find method '" + inquiryMethodName + "'";
         log.log(Level.SEVERE, err, ex);
         throw new IllegalStateException(err, ex);
      }
   }

   /**
    *  Returns the size of the members list, or 0 if there are no members.
    **/
   public int size()
   {
      List mems = getMembers();
      return (null == mems)? 0: mems.size();
   }

   /**
    *  Returns true if there are no members.
    **/
   public boolean isEmpty()
   {
      // Treats a null members list the same as an empty one, consistent with size() returning 0.
      return (getMembers() == null)? true : getMembers().isEmpty();
   }

   /**
    *  Delegates to the members list; false if there are no members.
    **/
   public boolean contains(Object element)
   {
      List mems = getMembers();
      return (mems == null)? false : mems.contains(element);
   }

   /**
    *  Delegates to the members list; an empty iterator if there are no members.
    **/
   public Iterator iterator()
   {
      List mems = getMembers();
      // NullIterator stands in for the iteration of absent members. Unlike listIterator(), which
      // returns null, this method never returns null.
      return (mems == null)? new NullIterator(): mems.iterator();
   }

   /**
    *  Delegates to the members list; null if there are no members.
    **/
   public Object[] toArray()
   {
      List mems = getMembers();
      // A null members list yields null here, not an empty array, so callers must check for null.
      return (mems == null)? (Object[])null : mems.toArray();
   }

   /**
    *  Delegates to the members list; null if there are no members.
    **/
   public Object[] toArray(Object[] array)
   {
      List mems = getMembers();
      return (mems == null)? (Object[])null : mems.toArray(array);
   }

   /**
    *  Delegates to the members list; false if there are no members.
    **/
   public boolean remove(Object element)
   {
      List mems = getMembers();
      return (mems == null)? false : mems.remove(element);
   }

   /**
    *  Delegates to the members list; false if there are no members.
    **/
   public boolean containsAll(Collection collection)
   {
      List mems = getMembers();
      return (mems == null)? false : mems.containsAll(collection);
   }

   /**
    *  Delegates to the members list; null if there are no members.
    **/
   public Object remove(int index)
   {
      List mems = getMembers();
      return (mems == null)? null : mems.remove(index);
   }

   /**
    *  Delegates to the members list; -1 if there are no members.
    **/
   public int indexOf(Object object)
   {
      List mems = getMembers();
      return (mems == null)? -1 : mems.indexOf(object);
   }

   /**
    *  Delegates to the members list; -1 if there are no members.
    **/
   public int lastIndexOf(Object object)
   {
      List mems = getMembers();
      return (mems == null)? -1 : mems.lastIndexOf(object);
   }

   /**
    *  Delegates to the members list; null if there are no members.
    **/
   public ListIterator listIterator()
   {
      List mems = getMembers();
      return (mems == null)? null : mems.listIterator();
   }

   /**
    *  Delegates to the members list; null if there are no members.
    **/
   public ListIterator listIterator(int index)
   {
      List mems = getMembers();
      return (mems == null)? null : mems.listIterator(index);
   }

   /**
    *  Delegates to the members list; null if there are no members.
    **/
   public List subList(int fromIndex,
                       int toIndex)
   {
      List mems = getMembers();
      return (mems == null)? (List)null : mems.subList(fromIndex, toIndex);
   }

   /**
    *  Adds each element with add(Object); stops and returns false at the first
    *  element that is not eligible.
    **/
   public boolean addAll(Collection collection)
   {
      // Elements are not rolled back on failure. Those accepted before the first ineligible
      // element stay in the members list. A null collection throws NullPointerException.
      Iterator iter = collection.iterator();
      while (iter.hasNext())
      {
         if (!add(iter.next()))
         {
            return false;
         }
      }
      return true;
   }

   /**
    *  Delegates to the members list; false if the collection is null or empty or
    *  if there are no members.
    **/
   public boolean addAll(int index, Collection collection)
   {
      // This overload skips isEligible entirely; only add(Object) enforces eligibility.
      if ((null == collection) || (collection.size() == 0))
      {
         return false;
      }
      List mems = getMembers();
      return (mems == null)? false : mems.addAll(index, collection);
   }

   /**
    *  Delegates to the members list; false if there are no members.
    **/
   public boolean removeAll(Collection collection)
   {
      List mems = getMembers();
      return (mems == null)? false : mems.removeAll(collection);
   }

   /**
    *  Delegates to the members list; false if there are no members.
    **/
   public boolean retainAll(Collection collection)
   {
      List mems = getMembers();
      return (mems == null)? false : mems.retainAll(collection);
   }

   /**
    *  Clears the members list, if there is one.
    **/
   public void clear()
   {
      List mems = getMembers();
      if (mems != null)
      {
         mems.clear();
      }
   }

   /**
    *  Adds inCandidate to the members if isEligible(inCandidate) is true.
    * 
    *  @return true if inCandidate was added
    **/
   public boolean add(Object inCandidate)
   {
      // Throws NullPointerException when the candidate is eligible but the members list is null.
      if (isEligible(inCandidate))
      {
         getMembers().add(inCandidate);
         return true;
      };
      return false;
   }

   /**
    *  Inserts object into the members list at index, without an eligibility check.
    **/
   public void add(int index, Object object)
   {
      // This bypasses isEligible, so callers can insert members that add(Object) would reject.
      getMembers().add(index, object);
   }

   /**
    *  Returns the member at index.
    **/
   public Object get(int index)
   {
      return getMembers().get(index);
   }

   /**
    *  Replaces the member at index, without an eligibility check.
    **/
   public Object set(int index, Object object)
   {
      return getMembers().set(index, object);
   }

   /**
    *  Returns true if inCandidate can be added to this Range.  See add(Object inCandidate)
    *  for more details.
    **/
   public abstract boolean isEligible(Object candidate);

   /**
    *  Returns the members of this Range: leaf objects or nested Range instances.
    **/
   public List getMembers()
   {
      return members;
   }

   /**
    *  Returns the aggregation name of this Range.
    **/
   public String getAggregationName()
   {
      return aggregationName;
   }
   
   /**
    *  Returns the inquiry method used by matches().
    **/
   public Method getInquiryMethod()
   {
      return inquiryMethod;
   }

   /**
    *  Forces passivating this Range in an implementation-specific manner.
    *
    *  @return  a Long "handle" that is used to subsequently activate this Range using 
    *           the passivator that was used to passivate it.
    *  @exception AggregationException
    **/
   private Long passivate() throws AggregationException
   {
      // A Range without a Passivator cannot be passivated at all.
      if (null == getPassivator())
      {
         String err = "Null passivator object, therefore unable to passivate this Range";
         log.log(Level.SEVERE, err);
         throw new AggregationException(err);
      }
      try
      {
         // The handle is stored before the fields are erased, because it is the only state left to
         // activate this Range again.
         Long handle = getPassivator().passivate(this);
         persistenceHandle = handle;
         // Runs only after passivate() succeeds. If it throws, the attributes stay intact.
         eraseAttributes();
         return handle;
      }
      catch(DralevikException qe)
      {
         throw new AggregationException("DralevikException", qe);
      }
   }
   
   /**
    *  *** WARNING *** Intended to be called only from the passivate() method of this class.
    **/
   protected void eraseAttributes()
   {
      // members becomes null here, so after passivation the List methods behave as for an absent
      // members list. The context, passivator, persistence handle and surgeon fields are kept.
      blueprint = null;
      aggregationName = null;
      aggregationType = null;
      declaredNodeStructure = null;
      deferredInquiryMethodName = null;
      description = null;
      dnNode = null;
      getter = null;
      inquiryMethod = null;
      members = null;
      subject = null;
      subjectClass = null;
      transformerClass = null;
      transformerClassName = null;
   }
   
   /**
    *  Invokes the getter on inCandidate and returns the result as a Comparable.
    **/
   protected Comparable getAttributeOfInterest(Object inCandidate)
   throws AggregationException
   {
      Method getAOI = getGetter();
      try
      {  
         // The getter must be a no-argument method whose result implements Comparable. Any other
         // result is reported as a ClassCastException.
         return (Comparable)getAOI.invoke(inCandidate, (Object[])null);
      }
      catch (InvocationTargetException ex)
      {
         String err = "InvocationTargetException when invoking method " + inCandidate.getClass().getName() + "." + getAOI.getName();
         Throwable cause = ex.getCause();
         log.log(Level.SEVERE, err, cause);
         throw new AggregationException(err, ex);
      }
      catch (java.lang.IllegalArgumentException ex)
      {
         String err = "IllegalArgumentException when invoking method " + inCandidate.getClass().getName() + "." + getAOI.getName();
         log.log(Level.SEVERE, err, ex);
         throw new AggregationException(err, ex);
      }
      catch (java.lang.IllegalAccessException ex)
      {
         String err = "IllegalArgumentException when invoking method " + inCandidate.getClass().getName() + "." + getAOI.getName();
         log.log(Level.SEVERE, err, ex);
         throw new AggregationException(err, ex);
      }
      catch(java.lang.ClassCastException cce)
      {
         String err = "method " + inCandidate.getClass().getName() + "." + getAOI.getName() + " did not return a Comparable object";
         log.log(Level.SEVERE, err, cce);
         throw new AggregationException(err, cce);
      }
   }

   /**
    *  This implementation sets any existing members to null, and sets members to be inNewMembers.
    *  In other words, only the members has changed, but we're keeping all ancillary things STET.
    **/
   public void setMembers(List inNewMembers)
   {
      // The previous list is only dropped, never cleared. Other holders of it still see its
      // contents.
      members = null;
      members = inNewMembers;
   }

   /**
    *  Sets the aggregation name of this Range.
    **/
   public void setAggregationName(String aggregationName)
   {
      this.aggregationName = aggregationName;
   }

   public void setInquiryMethod(Method inquiryMethod)
   {
      this.inquiryMethod = inquiryMethod;
   }

   /**
    *  Returns true if this particular instance represents a leaf node within an overall hierarchy
    *  of Range-derived instances.  
    **/
   public abstract boolean isLeafNode();

   /**
    *  For this Range and its nested structure, applies all "rollups" to the data.
    * 
    *  If the DNNode of this Range has an LHS rollup, its aggregation function is invoked
    *  reflectively on this Range; unless that function is applied recursively, its result
    *  is returned as is.  Otherwise the rollups are applied to the next level down.
    **/
   public Range applyRollups()
   throws AggregationException
   {
      // A null DNNode, or one without an LHS rollup, means this Range itself is the starting point
      // for the rollups below.
      DNNode dn = getDnNode();
      Range answer = null;
      //
      // First, see if this Range's DN has a rollup on the LHS of it:
      //
      if ((null != dn) && (dn.isLhsRollup()))
      {  
         DNNode.AggregationFunction dnAggFunc = dn.getAggregationFunctionType();
         if (null == dnAggFunc)
         {
            String err = "Internal Error -- DN is marked as having an LHS " + 
                         "Rollup Function, its getAggregationFunctionType() returned null";
            log.log(Level.SEVERE, err);
            throw new AggregationException(err);
         };
         Method aggFunc = dnAggFunc.getAggregationFunctionImpl();
         try
         {
            // The aggregation function is invoked on this Range with no arguments and must return
            // a Range, such as one produced by sum(), accumulate() or average().
            answer = (Range)aggFunc.invoke(this, (Object[])null);
            //
            //  A rollup that is not applied recursively stops here.
            //
            if (false == dnAggFunc.isAppliedRecursively())
            {
               // A non-recursive rollup returns the function's result without descending into its
               // members.
               return answer;
            }
         }
         catch (InvocationTargetException ex)
         {
            // The cause is unwrapped so the log and the AggregationException point at the failure
            // inside the aggregation function rather than at the reflection wrapper.
            Throwable cause = ex.getCause();  // try to surface the origin of the exception!
            String err = cause.getClass().getName() + " when invoking 'Range." + aggFunc.getName() + "()'";
            log.log(Level.SEVERE, err, cause);
            throw new AggregationException(err, cause);
         }
         catch (java.lang.IllegalArgumentException cause)
         {
            String err = cause.getClass().getName() + " when invoking 'Range." + aggFunc.getName() + "()'";
            log.log(Level.SEVERE, err, cause);
            throw new AggregationException(err, cause);
         }
         catch (java.lang.IllegalAccessException cause)
         {
            String err = cause.getClass().getName() + " when invoking 'Range." + aggFunc.getName() + "()'";
            log.log(Level.SEVERE, err, cause);
            throw new AggregationException(err, cause);
         }
      }
      else
      {  
         answer = this;
      }
      
      //
      // If this is not a leaf node, then apply the same rollups to the members
      // of the answer.
      //
      if (false == this.isLeafNode())
      {
         List nextLevelDownList = answer.getMembers();
         // A members list that is itself a Range is rolled up as one unit. A plain List is walked
         // element by element. A null list matches neither branch and is left as it is.
         if (nextLevelDownList instanceof Range)
         {
            Range nextLevelDownRange = (Range)nextLevelDownList;
            Range newNextLevelDown = nextLevelDownRange.applyRollups();
            // This replaces the members of answer in place. When answer is this Range, the
            // original members list is swapped out.
            answer.setMembers(newNextLevelDown);
         }
         else if (nextLevelDownList instanceof List)
         {
            List newNextLevelDownList = rollupList(nextLevelDownList);
            answer.setMembers(newNextLevelDownList);
         } 
      }
      return answer;
   }

   /**
    *  Helper method to applyRollups()
    **/
   public List rollupList(List sourceList)
   throws AggregationException
   {
      // Builds a new list and leaves sourceList untouched. Nested Lists are rolled up recursively;
      // any element that is neither a Range nor a List is copied as is.
      List newList = new ArrayList();
      Iterator sourceIter = sourceList.iterator();
      while (sourceIter.hasNext())
      {
         Object currSource = sourceIter.next();
         if (currSource instanceof Range)
         {
            Range sourceRange = (Range)currSource;
            Range rolledUpRange = sourceRange.applyRollups();
            newList.add(rolledUpRange);
         }
         else if (currSource instanceof List)
         {
            List subordinateSourceList = (List)currSource;
            List rolledUpSubordinate = rollupList(subordinateSourceList);
            newList.add(rolledUpSubordinate);
         }
         else
         {
            newList.add(currSource);
         }
      }
      return newList;
   }

   /**
    *  Returns a shallow copy of this Range whose members are: for each member that is a
    *  Range, the members list of that member collapsed; every other member as is.
    * 
    *  <pre>
    *     this = [ R1: members = [ R2: members = [object1, object2, object3] ],
    *                            [ R3: members = [object4, object5, object6] ] ]
    *  </pre>
    * 
    *  The "collapsed" instance would be:
    * 
    *  <pre>
    *     [ CL: members = [ [object1, object2, object3], [object4, object5, object6] ] ]
    *  </pre>
    **/
   public Range collapse()
   throws AggregationException
   {
      // This local variable shadows the members field. Only the value returned by getMembers() is
      // used.
      List members = getMembers();
      if (null == members)
      {  
         String info = "members is null, therefore it's already \"collapsed\"";
         log.log(Level.INFO, info);
         // A Range with a null members list is returned as a deep copy rather than as this
         // instance, so callers always get a separate object.
         return deepCopy();
      }
      List collapsedMembers = new ArrayList();
      Class clazz = this.getClass();
      Range collapsed = shallowCopy(clazz, this);
      Iterator membersIter = members.iterator();
      while (membersIter.hasNext())
      {
         Object uncollapsedObj = membersIter.next();
         if (uncollapsedObj instanceof Range)
         {
            Range uncollapsedRange = (Range)uncollapsedObj;
            // Each nested Range is collapsed first, and only the resulting members list, not the
            // Range wrapper, is added. This keeps one level of nesting per former Range, as in the
            // example above.
            Range collapsedMember = uncollapsedRange.collapse();
            List collapsedMembersMembers = collapsedMember.getMembers();
            collapsedMembers.add(collapsedMembersMembers);
         }
         else
         {
            collapsedMembers.add(uncollapsedObj);
         }
      }
      // The copy's members list is always an ArrayList, whatever list class the original used.
      collapsed.setMembers(collapsedMembers);
      return collapsed;
   }

   /**
    *  Returns an instance of the same concrete class as "this" with a single member: the
    *  merge() of all Range members.  The merged member's aggregation name is the RHS of
    *  this Range's DNNode with '|' replaced by '+'.  An empty Range, or one without
    *  members, is returned unchanged.
    **/
   public Range sum()
   throws AggregationException
   {
      List membersList = getMembers();
      /**
       *  Empty and/or leaf Range`s don't have anything to sum 
       **/
      if ((null == membersList) || (0 == membersList.size()))
      {
         // Callers get this same instance back, not a copy, when there is nothing to sum.
         return this;
      }
      //
      // Start mergin'!
      //
      Range origFirstMember = (Range)membersList.get(0);
      // The first member is deep-copied so that successive merges never modify a member of this
      // Range.
      Range mergedMembers = origFirstMember.deepCopy();

      Class clazz = this.getClass();
      // emptyRangeCopy keeps the metadata and members class of this Range. Its empty members list
      // is then replaced by the ArrayList set below.
      Range answer = emptyRangeCopy(clazz, this);

      Iterator membersIter = membersList.iterator();
      membersIter.next(); // skip the first member as it seeded 'mergedMembers'
      while (membersIter.hasNext())
      {
         Object memberObj = membersIter.next();
         if (memberObj instanceof Range)
         {
            Range memberRange = (Range)memberObj;
            //
            // merge() returns a new Range instance
            //
            mergedMembers = mergedMembers.merge(memberRange);
         }
         else
         {
            // ignore this entry - it's not a Range instance
         }
      }
      //
      // Denote that this is the sum across something
      //
      String summedAggregationName = 
         getDnNode().RHS.toString().replace('|', '+');
      mergedMembers.setAggregationName(summedAggregationName);
      //
      // Set the members collection of the copy to be a List containing *only*
      // mergedMembers and return.
      //
      answer.setMembers(new ArrayList());
      answer.getMembers().add(mergedMembers);
      return answer;
   }

   /**
    *  Returns an instance of the same concrete class as "this" whose members are the
    *  running merges of the members: the first member, then the first merged with the
    *  second, and so on.  An empty Range, or one without members, is returned unchanged.
    **/
   public Range accumulate()
   throws AggregationException
   {
      List membersList = getMembers();
      /**
       *  Empty and/or leaf Range`s don't have anything to accumulate 
       **/
      if ((null == membersList) || (0 == membersList.size()))
      {
         // Callers get this same instance back, not a copy, when there is nothing to accumulate.
         return this;
      }
      //
      // Start mergin'!
      //
      Range accumulated = (Range)membersList.get(0);
      Iterator membersIter = membersList.iterator();
      membersIter.next();
      Class clazz = this.getClass();
      Range answer = emptyRangeCopy(clazz, this);
      answer.setMembers(new ArrayList());
      answer.getMembers().add(accumulated);
      while (membersIter.hasNext())
      {
         Object memberObj = membersIter.next();
         if (memberObj instanceof Range)
         {
            Range memberRange = (Range)memberObj;
            // merge() returns a new Range, so earlier entries in answer are not changed by later
            // merges. For members [m1, m2, m3] the result is [m1, m2.merge(m1),
            // m3.merge(m2.merge(m1))].
            accumulated = memberRange.merge(accumulated);
            answer.getMembers().add(accumulated);
         }
         else
         {
            // ignore this - not a Range instance we know the meaning of
         }
      }
      return answer;
   }

   /**
    *  Returns an instance of the same concrete class as "this" with a single member: the
    *  merge() of all Range members, divided by their count (see divide()).  The merged
    *  member is named 'AVG(name1+name2+...)'.  An empty Range, or one without members,
    *  is returned unchanged.
    **/
   public Range average()
   throws AggregationException
   {
      List membersList = getMembers();
      /**
       *  Empty and/or leaf Range`s don't have anything to average 
       **/
      if ((null == membersList) || (0 == membersList.size()))
      {
         // Callers get this same instance back, not a copy, when there is nothing to average.
         return this;
      }
      //
      // Start mergin'!
      //
      Range origFirstMember = (Range)membersList.get(0);
      Range mergedMembers = origFirstMember.deepCopy();
      StringBuffer summedAggregationName = new StringBuffer("AVG(").
         append(origFirstMember.getAggregationName() == null? "[NA]": origFirstMember.getAggregationName());

      Class clazz = this.getClass();
      Range answer = emptyRangeCopy(clazz, this);

      Iterator membersIter = membersList.iterator();
      // Counts only the Range members that were merged, so the divisor ignores entries that are
      // not Ranges.
      int cnter = 1; // already started with the first member
      membersIter.next(); // skip the first member as it seeded 'mergedMembers'
      while (membersIter.hasNext())
      {
         Object memberObj = membersIter.next();
         if (memberObj instanceof Range)
         {
            Range memberRange = (Range)memberObj;
            //
            // Add this member's aggregation name on: 'AVG(this+that+another+...)'
            summedAggregationName.append("+").append(memberRange.getAggregationName());
            //
            // merge() returns a new Range instance
            //
            mergedMembers = mergedMembers.merge(memberRange);
            cnter++;
         }
         else
         {
            // ignore this entry - it's not a instance we can average
         }
      }
      //
      // Update the name and average 'em
      //
      mergedMembers.divide(cnter);
      // For members named a, b and c, the merged member is named "AVG(a+b+c)".
      mergedMembers.setAggregationName(summedAggregationName.append(")").toString());
      //
      // Set the members collection of the copy to be a List containing *only*
      // mergedMembers and return.
      //
      answer.setMembers(new ArrayList());
      answer.getMembers().add(mergedMembers);
      return answer;
   }

   /**
    *  Applies the given RangeSurgeon to this Range and returns its result; with a null
    *  RangeSurgeon this Range is returned unaltered.
    **/
   public Range prune(RangeSurgeon clippers)
   throws org.dralevik.miles.AggregationException
   {
      if (null == clippers)
      {
         String warn = "Cannot apply a null RangeSurgeon, returning unaltered Range";
         log.log(Level.WARNING, warn);
         return this;
      }
      // The result depends entirely on the RangeSurgeon. It may be this Range or a different
      // instance.
      return clippers.operateOn(this);
   }

   /**
    *  Applies this Range's own RangeSurgeon, if any; otherwise returns this Range.
    **/
   public Range prune()
   throws org.dralevik.miles.AggregationException
   {
      // The surgeon comes from setRangeSurgeon or setRangeSurgeonName. Without one, prune() does
      // nothing.
      RangeSurgeon doctor = getRangeSurgeon();
      if (null == doctor)
      {
         return this;
      }
      else
      {  
         return prune(doctor);
      }
   }

   /**
    *  Merges two non-leaf ranges, the starting point for which is this method.
    * 
    *  Preconditions:
    *  1. otherRange and the members of both Ranges are non-null
    *  2. the classes of both Ranges are assignable one to the other
    * 
    *  Returns a new Range holding the merged members of 'this' and 'otherRange'.
    **/
   public Range merge(Range otherRange)
   throws org.dralevik.miles.AggregationException
   {
      if (null == otherRange)
      {
         String err = "Precondition 1 failed -- Cannot merge a null Range";
         log.log(Level.SEVERE, err);
         throw new AggregationException(err);
      };
      List otherRangeMembers = otherRange.getMembers();
      if (null == otherRangeMembers)
      {
         String err = "Precondition 1.1 failed -- otherRange.getMembers() is null";
         log.log(Level.SEVERE, err);
         throw new AggregationException(err);
      };
      List myRangeMembers = this.getMembers();
      if (null == myRangeMembers)
      {
         String err = "Precondition 1.2 failed -- this.getMembers() is null";
         log.log(Level.SEVERE, err);
         throw new AggregationException(err);
      };
      Class thisClass = this.getClass();
      Class otherClass = otherRange.getClass();
      // Both Ranges must be of the same class or one must be a subclass of the other. Otherwise
      // merging is refused.
      if (!thisClass.isAssignableFrom(otherClass) &&
          !otherClass.isAssignableFrom(thisClass) &&
           !thisClass.equals(otherClass))
      {
         String err = new StringBuilder().
         append("Precondition 2 failed -- <").
         append(thisClass.getName()).
         append(">merge can only be applied to ").
         append("another '").
         append(thisClass.getName()).
         append("' instance, but you passed in a '").
         append(otherClass.getName()).
         append("'").toString();
         log.log(Level.SEVERE, err);
         throw new AggregationException(err);
      };
      otherRangeMembers.getClass();
      myRangeMembers.getClass();
      if (null == this.getMembers())
      {
         String err = new StringBuilder().
         append("Precondition 3 failed -- '").
         append(thisClass.getName()).
         append(" is a leaf node, and it must implement its own merge method, ").
         append("which it fails to do.").toString();
         log.log(Level.SEVERE, err);
         throw new AggregationException(err);
      };
      ////////////////////////////////////////////////////////////////////////////
      // Create a new Range instance, but *only* with scant metadata so we can return
      // it.
      ////////////////////////////////////////////////////////////////////////////
      Range merged = emptyRangeCopy((Class<Range>)thisClass, this);
      // The DNNode of this Range wins. The other Range's DNNode is used only when this one has
      // none, and setDnNode stores a clone of it.
      if (this.getDnNode() == null)
      {
         merged.setDnNode(otherRange.getDnNode());
      }
      else
      {
         merged.setDnNode(this.getDnNode());
      }
      // The merged Range takes this Range's aggregation name, not otherRange's.
      merged.setAggregationName(this.getAggregationName());
      //
      // Handle the "simple" case (pun fully intended) where the members of
      // 'this' is a Range instance - so we can just go straight to the 
      // merge method for that instance and return the result.
      //
      if (myRangeMembers instanceof Range)
      {
         if (otherRangeMembers instanceof ArrayList)
         {
            log.log(Level.WARNING, "expected a Range, found an ArrayList");
         }
         // The cast assumes otherRange's members are also a Range. An ArrayList in that place is
         // logged first and then makes the cast throw ClassCastException.
         merged.setMembers(((Range)myRangeMembers).merge((Range)otherRangeMembers));
      }
      //
      // Handle the more complicated case - 'this's members collection is a
      // List and it therefore doesn't support merging itself. We therefore
      // have to work through the collection and that's what we do next.
      //
      else
      {
         List otherMembersList = otherRangeMembers;
         Iterator myMembersIter = myRangeMembers.iterator();
         //
         // Copy our members instances out one at a time; a Range member that is
         // also found in the other members list is merged with it.
         //
         while (myMembersIter.hasNext())
         {
            Object currMemberObj = myMembersIter.next();
            if (!(currMemberObj instanceof Range))
            {
               merged.getMembers().add(currMemberObj);
            }
            else
            {
               Range currMemberRange = (Range)currMemberObj;
               // Matching relies on Range.equals, which compares members lists. Two Range members
               // with equal members are merged into one.
               int otherIdx = otherMembersList.indexOf(currMemberRange);
               if (otherIdx < 0)
               {
                  merged.getMembers().add(currMemberRange);
               }
               else
               {
                  Range mergedMembers = currMemberRange.merge((Range)otherMembersList.get(otherIdx));
                  merged.getMembers().add(mergedMembers);
               }
            }
         }
         //
         // Now lets pick up all the "left over" items in the otherMembersCollection
         //
         Iterator otherMembersIter = otherMembersList.iterator();
         while (otherMembersIter.hasNext())
         {
            Object otherMemberObj = otherMembersIter.next();
            if (otherMemberObj instanceof Range)
            {
               // Range members of otherRange that were found in this Range were already merged in
               // the first loop and are skipped here. Items that are not Ranges are added every
               // time, so duplicates of them appear twice.
               int thisIdx = getMembers().indexOf(otherMemberObj);
               if (thisIdx < 0)
               {
                  merged.getMembers().add(otherMemberObj);
               }
            }
            else
            {
               merged.getMembers().add(otherMemberObj);
            }
         }
      }
      return merged;
   }

   /**
    *  For this Range, divides the number of members by the desired divisor IF all
    *  of this Range's members are leaf nodes, retaining the first N members.  If not,
    *  then divides the number of members of all lower level aggregations.
    **/
   public void divide(int divisor)
   throws org.dralevik.miles.AggregationException
   {
      List myMembers = getMembers();
      if (myMembers == null)
      {
         String err = "NULL members. Cannot proceed.";
         log.log(Level.SEVERE, err);
         throw new AggregationException(err);
      }
      //
      // Most straightforward case for 'divide':
      //
      if (myMembers instanceof org.dralevik.miles.Range)
      {
         ((org.dralevik.miles.Range)myMembers).divide(divisor);
      }
      //
      // Next most straightforward case - we have members and they're not leafs:
      //
      else if (myMembers.size() > 0 && myMembers.get(0) instanceof Range && ! ((Range)myMembers.get(0)).isLeafNode())
      {
         Iterator iter = myMembers.iterator();
         while (iter.hasNext())
         {
            Range r = (Range)iter.next();
            r.divide(divisor);
         }
      }
      //
      // Here is where we remove entries from the collection
      //
      else
      {
         // This uses integer division and keeps a prefix of the list. For example, 7 members
         // divided by 2 keep the first 3. A divisor of 0 throws ArithmeticException.
         int desiredLen = myMembers.size()/divisor;
         List newMembers = new ArrayList(desiredLen);
         newMembers.addAll(myMembers.subList(0, desiredLen));
         setMembers(newMembers);
      }
   }

   /**
    *  Returns a shallow copy of "it" whose members are a new, empty instance of the
    *  class of its members (a CopyOnWriteArrayList if it has none).
    **/
   public <T extends Range> T emptyRangeCopy(Class<T> factory, T it)
   throws AggregationException
   {
      T newT = it.shallowCopy(factory, it);
      List itsMembers = it.getMembers();
      Class itsMembersClass = null;
      // With a null members list, the copy's members come from a new, empty CopyOnWriteArrayList.
      if (null == itsMembers)
      {
         itsMembersClass = CopyOnWriteArrayList.class;
      }
      else
      {
         itsMembersClass = itsMembers.getClass();
      }
      // shallowCopy of a List only calls the no-argument constructor, so the new members list is
      // always empty. The members list class must have such a constructor.
      newT.setMembers(shallowCopy(itsMembersClass, itsMembers));
      return newT;
   }

   /**
    *  Returns a new instance of the specified Class created with its no-argument constructor.
    **/
   public <T> T emptyCopy(Class<T> factory, T it)
   throws AggregationException
   {
      try
      {
         // Requires an accessible no-argument constructor. The argument "it" is not used.
         return factory.newInstance();
      }
      catch(java.lang.IllegalAccessException ex)
      {
         String err = "IllegalAccessException from '" + factory.getName() + ".newInstance'";
         log.log(Level.SEVERE, err, ex);
         throw new AggregationException(err, ex);
      }
      catch(java.lang.InstantiationException ex)
      {
         String err = "InstantiationException from '" + factory.getName() + ".newInstance'";
         log.log(Level.SEVERE, err, ex);
         throw new AggregationException(err, ex);
      }
   }

   /**
    *  Returns a shallow copy of "this".
    *  <p> <b>Note, the returned Range's members are not copied!</b><p>
    **/
   public Range shallowCopy()
   throws AggregationException
   {
	   Class clazz = this.getClass();
	   return shallowCopy(clazz, this);
   }

   /**
    *  Returns a new instance of factory; if it is a Range, the attributes of source
    *  (other than its members) are copied to it.
    *  <p> <b>Note, the returned Range's members are not copied!</b><p>
    **/
   public <T> T shallowCopy(Class<T> factory, T source)
   throws AggregationException
   {
      T dest = emptyCopy(factory, source);
      if (dest instanceof Range)
      {
         Range destRange = (Range)dest;
         Range sourceRange = (Range)source;
         destRange.setAggregationName(sourceRange.aggregationName);
         destRange.setAggregationType(sourceRange.aggregationType);
         Range srcBlueprint = sourceRange.getBlueprint();
         destRange.setBlueprint((null == srcBlueprint)? null : srcBlueprint.shallowCopy());
         destRange.setDeclaredNodeStructure(sourceRange.declaredNodeStructure);
         destRange.setDescription(sourceRange.description);
         // setDnNode stores a clone of the DNNode, and it does nothing if the DNNode is null.
         destRange.setDnNode(sourceRange.dnNode);
         destRange.setGetter(sourceRange.getter);
         destRange.setInquiryMethod(sourceRange.inquiryMethod);
         destRange.setPassivator(sourceRange.passivator);
         // The copy shares the persistence handle with source, so both refer to the same
         // passivated state.
         destRange.setPersistenceHandle(sourceRange.persistenceHandle);
         destRange.setSerializable(sourceRange.serializable);
         destRange.setSubject(sourceRange.subject);
         destRange.setSubjectClass(sourceRange.subjectClass);
      }
      return dest;
   }

   /**
    *  Returns a tab-indented rendering of this Range and its members.
    **/
   public String getStructure(int indentLevel)
   {
      StringBuffer answer = new StringBuffer();
      answer.append(tabs(indentLevel) + getDescription() + "\n");
      // Throws NullPointerException if the getter is not set.
      answer.append(tabs(indentLevel) + getClass().getName() + ":getter name:" + getGetter().getName() + "\n");
      Iterator memberIter = iterator();
      while (memberIter.hasNext())
      {
         Object currMember = memberIter.next();
         if (currMember instanceof Range)
         {
            answer.append(((Range)currMember).getStructure(indentLevel + 1) + "\n");
         }
         else
         {
            Object aoi = null;
            try
            {
               // A leaf whose attribute cannot be read is shown as "<no AOI>" rather than ending
               // the rendering.
               aoi = getAttributeOfInterest(currMember);
               answer.append(tabs(indentLevel + 1) + "Leaf Node:  " + currMember.getClass().getName() + ":" + aoi + "\n");
            }
            catch (AggregationException ex)
            {
               answer.append(tabs(indentLevel + 1) + "Leaf Node: " + currMember.getClass().getName() + ":<no AOI>\n");
            }
         }
      }
      return answer.toString();
   }

   /**
    *  This implementation of Range defines this.equals to be true if this.members.equals.
    *  In other words, because we require that the members collection can be cast to a List
    *  (both in class documentation and in class implemenation), we can check simply the
    *  list of members to see if two Range objects are "equal".
    **/
   public boolean equals(Object other)
   {
      ////////////////////////////////////////////////////////////////////////
      //
      // Assert some cheap truisms...
      //
      ////////////////////////////////////////////////////////////////////////
      if (other == null)
      {
         return false;
      };
      if (!(other instanceof Range))
      {
         return false;
      };
      Range rhs = (Range)other;
      List lhsMems = getMembers();
      List rhsMems = rhs.getMembers();
      ////////////////////////////////////////////////////////////////////////
      //
      // if both are null, that's just our definition of equality
      //
      ////////////////////////////////////////////////////////////////////////
      if ((lhsMems == null) && (rhsMems == null))
      {
         // Two Ranges with null members lists are equal whatever their class or other attributes.
         // Only the members are compared.
         return true;
      };
      ////////////////////////////////////////////////////////////////////////
      //
      // if one is null and the other is not, then they are not equal
      //
      ////////////////////////////////////////////////////////////////////////
      if ((lhsMems == null) && (rhsMems != null))
      {
         return false;
      };
      if ((lhsMems != null) && (rhsMems == null))
      {
         return false;
      };
      ////////////////////////////////////////////////////////////////////////
      //
      // Finally, we have something to match up!  Go for broke!
      //
      ////////////////////////////////////////////////////////////////////////
      return lhsMems.equals(rhsMems);
   }

   /**
    *  This implementation of Range defines this hashCode to be the same
    *  as its members - because equals() simply invokes "members.equals",
    *  this is as good a way as any to ensure two Range objects hash to
    *  the same number.
    **/
   public int hashCode()
   {
      List mems = getMembers();
      // Kept consistent with equals: a null members list hashes to 0 and a non-null one hashes as
      // the list does.
      return mems == null ? 0 : mems.hashCode();
   }

   /**
    *  Returns a deep copy of this Range.
    **/
   public abstract Range deepCopy()
   throws AggregationException;

   /**
    *  Finds and returns the range branch for members matching the criteria, as a copy
    *  of the range down to the matching members.
    **/
   public abstract Range findMembers(Object criteria)
   throws AggregationException;

   /**
    *  Finds and returns the Range branch for the specified DN.  
    **/
   public abstract Range findDN(DN dn)
   throws AggregationException;

   /**
    *  Invokes the inquiry method on this Range and returns true if the String form
    *  of its result matches the Pattern.
    *  
    *  Preconditions:
    *  1. inquiryMethod is not null
    *  2. inquiryMethod does not return null
    **/
   public boolean matches(Pattern pattern)
   throws AggregationException
   {
      Method getter = getInquiryMethod();
      if (null == getter)
      {
         String err = "Inquiry Method is null";
         log.log(Level.SEVERE, err);
         throw new AggregationException(err);
      }
      Object evaluateObj = null;
      try
      {
         // The inquiry method is invoked on this Range, not on a member, with no arguments.
         evaluateObj = getter.invoke(this, (Object[])null);
         if (null == evaluateObj)
         {
            String err = "inquiryMethod returned null";
            log.log(Level.SEVERE, err);
            throw new AggregationException(err);
         }
      }
      catch (InvocationTargetException ex)
      {
         Throwable orig = ex.getCause();
         String err = orig.getClass().getName() + " when invoking inquiry method '" + this.getClass().getName() + "." + getter.getName() + "()";
         log.log(Level.SEVERE, err);
         throw new AggregationException(err, orig);
      }
      catch (java.lang.IllegalArgumentException ex)
      {
         String err = ex.getClass().getName() + " when invoking inquiry method '" + this.getClass().getName() + "." + getter.getName() + "()";
         log.log(Level.SEVERE, err);
         throw new AggregationException(err, ex);
      }
      catch (java.lang.IllegalAccessException ex)
      {
         String err = ex.getClass().getName() + " when invoking inquiry method '" + this.getClass().getName() + "." + getter.getName() + "()";
         log.log(Level.SEVERE, err);
         throw new AggregationException(err, ex);
      }
      String evaluateStr = null;
      if (evaluateObj instanceof String)
      {
         evaluateStr = (String)evaluateObj;
      }
      else
      {
         // A result that is not a String is compared through toString().
         evaluateStr = evaluateObj.toString();
      }
      Matcher matcher = pattern.matcher(evaluateStr);
      // matches() requires the pattern to cover the whole string. A partial match returns false.
      return matcher.matches();
   }

   /**
    *  Returns this Range's blueprint Range.
    **/
   public Range getBlueprint()
   {
      return blueprint;
   }

   /**
    *  Returns this Range's declared node structure.
    **/
   public String getDeclaredNodeStructure()
   {
      return declaredNodeStructure;
   }

   /**
    *  Returns this Range's aggregation type.
    **/
   public String getAggregationType()
   {
      return aggregationType;
   }

   /**
    *  Returns the fully qualified class name of this Range's transformer.
    **/
   public String getTransformerClassName()
   {
      return transformerClassName;
   }

   /**
    * @return the transformerClass
    */
   public Class getTransformerClass() {
      return transformerClass;
   }

   public DNNode getDnNode()
   {
      return dnNode;
   }

   /**
    * @return the serializable
    */
   public boolean isSerializable() {
      return serializable;
   }

   /**
    * @param serializable the serializable to set
    */
   public void setSerializable(boolean serializable) {
      this.serializable = serializable;
   }

   /**
    * @return the persistenceHandle
    */
   public Long getPersistenceHandle() {
      return persistenceHandle;
   }

   /**
    * @param persistenceHandle the persistenceHandle to set
    */
   public void setPersistenceHandle(Long persistenceHandle) {
      this.persistenceHandle = persistenceHandle;
   }

   /**
    * @return the passivator
    */
   public Passivator getPassivator() {
      return passivator;
   }

   /**
    * @param passivator the passivator to set
    */
   public void setPassivator(Passivator passivator) {
      this.passivator = passivator;
   }

    /**
     * @return the rangeSurgeon
     */
    public RangeSurgeon getRangeSurgeon() {
        return rangeSurgeon;
    }

    /**
     * @return the context
     */
    public Range getContext() {
        return context;
    }

    /**
     * @param context the context to set
     */
    public void setContext(Range context) {
        this.context = context;
    }

    /**
     * Returns a Transformer.newInstance() using the Transformer class previously specified
     * for use on this Range.
     **/
    public Transformer getTransformer()
    throws AggregationException {
        Class xformerClass = getTransformerClass();
        if (null == xformerClass) {
            String err = "Transformer Class is null, cannot instantiate transformer";
            log.log(Level.SEVERE, err);
            throw new AggregationException(err);
        }
        Transformer xformer = null;
        try {
            xformer = (Transformer)xformerClass.newInstance();
        } catch (java.lang.IllegalAccessException ex) {
            String err = "IllegalAccessException when trying to create a '" + this.getTransformerClassName() + "' instance.";
            log.log(Level.SEVERE, err, ex);
            throw new AggregationException(err, ex);
        } catch (java.lang.InstantiationException ex) {
            String err = "InstantiationException when trying to create a '" + this.getTransformerClassName() + "' instance.";
            log.log(Level.SEVERE, err, ex);
            throw new AggregationException(err, ex);
        };
        return xformer;
    }

   /**
    *  Blueprint Range of this Range.
    **/
    private Range blueprint = null;
   
   public void setDescription(String aDescription)
   {
      description = aDescription;
   }

   /**
    *  Generally used in logging statements, this returns the description for this Range.
    **/
   public String getDescription()
   {
      // Never returns null, so the result can be used directly in log messages.
      return (description == null)? "anonymous range": description;
   }

   public Class getSubject()
   {
      return subject;
   };

   public void setSubject(Class aSubject)
   {
      subject = aSubject;
   };

   public String getSubjectClass()
   {
      return subjectClass;
   };

   public void setSubjectClass(String newValue)
   {
      subjectClass = newValue;
   };

   public Method getGetter()
   {
      return getter;
   }

   public void setGetter(Method aGetter)
   {
      getter = aGetter;
   }

   /**
    * Sets the name of the getter - use this method to allow serialization, as Method cannot
    * be serialized.
    * 
    */
   public void setGetterName(String inGetterName)
   throws java.lang.NoSuchMethodException
   {
      Class subj = getSubject();
      /**
       *  It may be that this gets set earlier than the subject; the name is then kept
       *  until the subject is set.
       **/
      if (null == subj)
      {
         deferredGetterName = inGetterName;
         return;
      };
      Method meth = null;
	  try
      {
         // Only public methods with no parameters are found, including inherited ones.
         meth = subj.getMethod(inGetterName, (Class[])null);
      }
      catch(java.lang.SecurityException ex)
      {
         String err = "SecurityException when getting method " + inGetterName;
         log.log(Level.SEVERE, err, ex);
         // A SecurityException is rethrown as NoSuchMethodException, so callers need only one
         // failure type.
         throw new NoSuchMethodException(err);
      }
      setGetter(meth);
   }

   /**
    * Sets the name of the inquiry method - use this method to allow serialization, as Method cannot
    * be serialized.
    * 
    */
   public void setInquiryMethodName(String inGetterName)
   throws java.lang.NoSuchMethodException
   {
      Class subj = getClass();
      // getClass() never returns null, so this name is always resolved immediately. The deferred
      // branch below is never taken.
      if (null == subj)
      {
         deferredInquiryMethodName = inGetterName;
         return;
      };
      Method meth = null;
	  try
      {
         meth = subj.getMethod(inGetterName, (Class[])null);
      }
      catch(java.lang.SecurityException ex)
      {
         String err = "SecurityException when getting method " + inGetterName;
         log.log(Level.SEVERE, err, ex);
         throw new NoSuchMethodException(err);
      }
      setInquiryMethod(meth);
   }

   /**
    * Returns the indent-specific string (N tabs) for use in indenting the output and sub-ranges of 
    * a Range-derived instance in a structured, easy-to-read manner.
    **/
   protected final static String tabs(int indentLevel)
   {
      // The indent is limited to the length of lottaTabs. A larger indentLevel, or a negative one,
      // throws StringIndexOutOfBoundsException.
      return lottaTabs.substring(0, indentLevel);
   }

   public void setSubjectName(String inName)
   throws java.lang.ClassNotFoundException, org.dralevik.miles.AggregationException
   {
      // The subject must be set first, because the deferred getter is looked up on it.
      setSubject(java.lang.Class.forName(inName));
      ////////////////////////////////////////////////////////
      //
      // May need to get a method and set it after setting the subject
      //
      ////////////////////////////////////////////////////////
      if (deferredGetterName != null)
      {
         try
         {
            setGetterName(deferredGetterName);
         }
         catch(java.lang.NoSuchMethodException nsme)
         {
            String err = "Unable to find getter named " + deferredGetterName;
            log.log(Level.SEVERE, err, nsme);
            throw new AggregationException(err, nsme);
         }
      }
      ////////////////////////////////////////////////////////
      //
      // May need to get the inquiry method now as well
      //
      ////////////////////////////////////////////////////////
      if (deferredInquiryMethodName != null)
      {
         try
         {
            setInquiryMethodName(deferredInquiryMethodName);
         }
         catch(java.lang.NoSuchMethodException nsme)
         {
            String err = "Unable to find inquiry method named " + deferredInquiryMethodName;
            log.log(Level.SEVERE, err, nsme);
            throw new AggregationException(err, nsme);
         }
      }
   }
   
   public Object clone()
   {
      Range newRange = null;
	  try
      {
         // The clone shares every other field, including the DNNode and the blueprint, with this
         // Range.
         newRange = (Range)super.clone();
         // The clone starts with no members, so the List methods treat it as having none until
         // setMembers is called.
         newRange.setMembers(null);
         return newRange;
      }
      catch (CloneNotSupportedException ex)
      {
         return null;
      }
   }

   /**
    *  Set this Range's blueprint Range.
    **/
   public void setBlueprint(Range aBlueprint)
   {
      blueprint = aBlueprint;
   }

   /**
    *  Set this Range's declareNodeStructure
    **/
   public void setDeclaredNodeStructure(String nodes)
   {
      declaredNodeStructure = nodes;
   }

   /**
    *  Set this Range's aggregation type.
    **/
   public void setAggregationType(String aggregationType)
   {
      this.aggregationType = aggregationType;
   }

   /**
    *  Set this Range's transformer class name and loads the transformer class.
    **/
   public void setTransformerClassName(String transformerClassName)
      throws AggregationException
   {
      this.transformerClassName = transformerClassName;
      try
      {
         // The transformer name is stored before the class is loaded. If loading fails, the new
         // name is kept alongside the old transformerClass.
         transformerClass = Class.forName(this.transformerClassName);
      }
      catch(java.lang.ClassNotFoundException ex)
      {
         String err = "Unable to find a transformer class named '" + transformerClassName + "'";
         log.log(Level.SEVERE, err);
         throw new AggregationException(err, ex);
      }
   }

    /**
     * @param transformerClass the transformerClass to set
     */
    public void setTransformerClass(Class transformerClass) {
        this.transformerClass = transformerClass;
    }

    /**
    *  @param inDNNode a <b> copy </b> of this parameter is set as the member DNNode
    **/
   public void setDnNode(DNNode inDNNode)
   {
      // A null argument is ignored, so a DNNode that is already set can never be cleared through
      // this method.
      if (null != inDNNode)
      {
         dnNode = (DNNode)inDNNode.clone();
      }
   }

   /**
    * @param rangeSurgeon the rangeSurgeon to set
    */
   public void setRangeSurgeon(RangeSurgeon rangeSurgeon) {
      this.rangeSurgeon = rangeSurgeon;
   }

   /**
    *  Loads the named class, which must implement RangeSurgeon, and sets a new instance
    *  of it as this Range's rangeSurgeon.
    **/
   public void setRangeSurgeonName(String name)
   throws org.dralevik.miles.AggregationException 
   {
        try {
            // The cast is unchecked. A class that does not implement RangeSurgeon fails only when
            // newInstance's result is assigned below.
            surgeonClass = (Class<RangeSurgeon>)Class.forName(name);
        } catch (java.lang.ClassNotFoundException ex) {
            String err = "ClassNotFoundException from Class.forName(\"" + name + "\")";
            log.log(Level.SEVERE, err, ex);
            throw new org.dralevik.miles.AggregationException(err, ex);
        }
        try {
            // A new instance is created on every call and needs an accessible no-argument
            // constructor.
            rangeSurgeon = surgeonClass.newInstance();
        } catch (IllegalAccessException ex) {
            String err = "IllegalAccessException from " + surgeonClass.getName() + ".newInstance()";
            log.log(Level.SEVERE, err, ex);
            throw new org.dralevik.miles.AggregationException(err, ex);
        } catch (InstantiationException ex) {
            String err = "InstantiationException from " + surgeonClass.getName() + ".newInstance()";
            log.log(Level.SEVERE, err, ex);
            throw new org.dralevik.miles.AggregationException(err, ex);
        }
   }


}  // Range
