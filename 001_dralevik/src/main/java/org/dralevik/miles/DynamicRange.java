package org.dralevik.miles;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A Range whose members are assembled dynamically, and whose add() can be replaced by a
 * rollup add when the range supports a rolled up DN node.
 */

public class DynamicRange extends Range {

	private static final Logger log = Logger.getLogger("org.dralevik.miles");
	
	/**
	 * No-arg constructor that creates an empty list of members for this dynamic range.
	 */
	public DynamicRange() {
		setMembers(new CopyOnWriteArrayList());
	}
	
	/** 
	 * Replacement for the default add().  This is set by create() when the DN node
	 * being supported is a rollup.
	 */
	private transient Method overriddenAdd = null;
	/**
	 * Only the method name is serialised. overriddenAdd is transient, so readObject resolves it
	 * again from this name.
	 */
	private String overriddenAddName = null;				//Name of the overridden add function (externalized)
	private static final String ROLL_UP_ADD_METHOD = "addByRollingUp";
	private static Class [] objectClassArray = null;
	static {
		Class objectsClass = null;
		try {
			objectsClass = Class.forName("java.lang.Object");
		} catch (ClassNotFoundException cnfe) {
			System.err.println("fatal error, cannot find Object's class(!)");
			throw new IllegalStateException("fatal error, cannot find Object's class(!)");
		}
		objectClassArray = new Class[] {objectsClass};
	}
	
	/**
	 *  Method used during serialization to record the name of the overridden add method, since the Method object itself is not serializable.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The name is captured just before the default write, so it always reflects the current
		// overriddenAdd, even if it was set after construction.
		overriddenAddName = (null == overriddenAdd) ? null : overriddenAdd.getName();
		out.defaultWriteObject();
	}

	/**
	 *  Method used during deserialization to resolve the overridden add method from its recorded name.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (null != overriddenAddName) {
			try {
				overriddenAdd = DynamicRange.class.getMethod(overriddenAddName, objectClassArray);
			} catch (NoSuchMethodException ex) {
				throw new InvalidObjectException("no method DynamicRange." + overriddenAddName + "(Object)");
			}
		}
	}

	/**
	 * Determines if this dynamic range is a leaf node.  It is a leaf node unless
	 * its first member is itself a List.
	 */
	@Override
	public boolean isLeafNode() {
		List oneLevelDown = getMembers();
		if ((null == oneLevelDown) || (0 == oneLevelDown.size())) return true;
		Object firstUnderling = oneLevelDown.get(0);
		if (firstUnderling instanceof List) return false;
		return true;
	}
	
	/**
	 * Creates a new DynamicRange, specialized for a given DN node.
	 * 
	 * @param toSupport The DN node for which this dynamic range will be used.  If its LHS is a rollup, the new range's add() is replaced by the rollup add.
	 */
	public DynamicRange create(DNNode toSupport) throws AggregationException {
		
		// The new range is independent of this one; only the rollup add is configured, and no
		// other fields are copied from this range.
		DynamicRange answer = new DynamicRange();
		
		//If this range is for a rollup, we have to specialize the add() function to do the rollup.
		if (toSupport.isLhsRollup()) {
			
			//Find the rollup add() method and put it in place
			Class dynamicRangeClass = null;
			try {
				dynamicRangeClass = Class.forName("org.dralevik.miles.DynamicRange");
			} catch (ClassNotFoundException ex) {
				String fatal = "I am unable to find my own class (org.dralevik.miles.DynamicRange) via Class.forName(!)";
				DynamicRange.log.log(Level.SEVERE, fatal, ex);
				throw new AggregationException(fatal, ex);
			}
			try {				
				// The rollup add is looked up with the signature (Object), so the method named by
				// ROLL_UP_ADD_METHOD must take exactly one Object parameter.
				answer.overriddenAdd = dynamicRangeClass.getMethod(DynamicRange.ROLL_UP_ADD_METHOD, objectClassArray);
			} catch (SecurityException ex) {
				String err =  "SecurityException when trying to get Method 'DynamicRange." + DynamicRange.ROLL_UP_ADD_METHOD + "'";
				DynamicRange.log.log(Level.SEVERE, err);
				throw new AggregationException(err, ex);
			} catch (NoSuchMethodException ex) {
				String err =  "NoSuchMethodException when trying to getMethod 'DynamicRange." + DynamicRange.ROLL_UP_ADD_METHOD + "'"; 
				DynamicRange.log.log(Level.SEVERE, err);
				throw new AggregationException(err, ex);
			}
		}
		return answer;
	}

	/**
	 * The template Add function.  When an overridden add method has been set, it is invoked instead
	 * to achieve the rollup semantics for this range.  Otherwise this is a straight-forward insertion.
	 */
	@Override
	public boolean add(Object inCandidate) {
		if (isEligible(inCandidate)) {
			if (null != overriddenAdd) {
				try {
					// Once an override is set, the default insertion below is skipped entirely;
					// the override is fully responsible for storing the candidate.
					overriddenAdd.invoke(this, new Object [] {inCandidate});
					return true;
				} catch (InvocationTargetException ex) {
					String err =  "InvocationTargetException from DynamicRange.overriddenAdd";
					Throwable cause = ex.getCause();
					DynamicRange.log.log(Level.SEVERE, err, cause);
					throw new IllegalStateException(err, cause);
				} catch (IllegalArgumentException ex) {
					String err =  "IllegalArgumentException from DynamicRange.overriddenAdd";
					DynamicRange.log.log(Level.SEVERE, err, ex);
					throw new IllegalStateException(err, ex);
				} catch (IllegalAccessException ex) {
					String err =  "IllegalAccessException from DynamicRange.overriddenAdd";
					DynamicRange.log.log(Level.SEVERE, err, ex);
					throw new IllegalStateException(err, ex);
				}
			}
			List subordinates = getMembers();
			subordinates.add(inCandidate);
			// Only when the member list is itself a Range does it receive this range as its
			// context.
			if (subordinates instanceof Range) {
				((Range) subordinates).setContext(this);
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * Function to determine if this range is eligible to hold the candidate object.  By default,
	 * the candidate is eligible.
	 * 
	 * @param inCandidate The object under consideration for add().
	 * @return true if this object could be added to this Range, false otherwise.
	 */
	@Override
	public boolean isEligible(Object inCandidate) {
		return true;
	}
	
	/**
	 * Dynamic ranges are never equal to anything.
	 */
	@Override
	public boolean equals(Object inRHS) {
		// Because equals always returns false, a dynamic range is never equal even to itself, so
		// lookups such as contains or indexOf will never find one.
		return false;
	}
	
	/**
	 * Finds members that match a pattern
	 */
	@Override
	public Range findMembers(Object attributeValue) throws AggregationException {
		List members = getMembers();
		if (null == members) return null;
		if (!(attributeValue instanceof String)) {
			// A null attributeValue reaches this line and throws a NullPointerException rather
			// than an AggregationException.
			String err = "Cannot process DN nodes of type '" + attributeValue.getClass().getName();
			DynamicRange.log.log(Level.SEVERE, err);
			throw new AggregationException(err);
		}
		String whomString = (String) attributeValue;

		DynamicRange answer = new DynamicRange();
		answer.setAggregationName(this.getAggregationName());
		Range srcBlueprint = this.getBlueprint();
		answer.setBlueprint(null == srcBlueprint ? null : srcBlueprint.shallowCopy());
		answer.setDescription(this.getDescription());
		answer.setGetter(this.getGetter());
		answer.setMembers(new ArrayList());
		answer.setSubject(this.getSubject());
		answer.setSubjectClass(this.getSubjectClass());
		answer.setAggregationType(this.getAggregationType());
		answer.setDeclaredNodeStructure(this.getDeclaredNodeStructure());
		answer.setTransformerClass(this.getTransformerClass());

		// attributeValue is compiled as a regular expression for Range members, but String members
		// are compared for exact equality instead.
		Pattern pattern = Pattern.compile(whomString);

		for (Iterator memberIter = getMembers().iterator(); memberIter.hasNext();) {
			Object currentMember = memberIter.next();
			if (currentMember instanceof String) {
				if (currentMember.equals(attributeValue)) {
					answer.add(currentMember);
				}
			} else if (currentMember instanceof Range) {
				Range currMemberRange = (Range) currentMember;
				if (currMemberRange.matches(pattern)) {
					// Matches are deep-copied so that the later findDN can replace their members
					// without changing this range.
					answer.add(currMemberRange.deepCopy());
				}
				
			}
		}
		return answer;
	}	// end of findMembers()

	
	/**
	 * Finds the member(s) of this range that match the given DN.
	 */
	@Override
	public Range findDN(DN dn) throws AggregationException {
		String subjectClass = this.getSubjectClass();
		if ((null == subjectClass) || (0 == subjectClass.length())) {
			String err = "subject class is not set, cannot process DN '" + dn + "'";
			DynamicRange.log.log(Level.SEVERE, err);
			throw new AggregationException(err);
		}

		DNNode<String, String> topNode = dn.peek();

		if (subjectClass.equals(topNode.LHS)) {
			//If we get here, the top node of the DN belongs to this range.
			Range foundMembers = findMembers(topNode.RHS);
			if (null == foundMembers) return null;		//No members
			foundMembers.setDnNode(topNode);

			// The top node is consumed here; each subtree then receives its own clone so that
			// sibling searches do not consume each other's nodes.
			dn.poll();				//This entry (subjectClass/RHS) is done

			//Peek to see if we're done...
			if (null == dn.peek()) {
				//At the end of the line
				return foundMembers;
			}

			//Not done, so we have to march into the subtrees, each with its own copy of the rest of the DN.
			for (Iterator foundMemberIter = (foundMembers.iterator()); foundMemberIter.hasNext();) {
				DN dnForSubtree = (DN) dn.clone();
				Object currFoundMember = foundMemberIter.next();
				if (!(currFoundMember instanceof Range)) continue;
				Range subtree = (Range) currFoundMember;
				Range newSubtreeMembers = subtree.findDN(dnForSubtree);
				// Replaces each found subtree's members with the result of the deeper search,
				// which may be null.
				subtree.setMembers(newSubtreeMembers);
			}

			return foundMembers;
		
		}  else if (this.getMembers() instanceof Range) {
		
			Range memberGroup = (Range) this.getMembers();
			Range nextFound = memberGroup.findDN(dn);
			return nextFound;
		
		} else {
			//Assemble the list of members.
			Aggregation answer = new Aggregation();
			answer.setAggregationName(this.getAggregationName());
			answer.setAggregationType(this.getAggregationType());
			Range srcBlueprint = this.getBlueprint();
			answer.setBlueprint(null == srcBlueprint ? null : srcBlueprint.shallowCopy());
			answer.setDeclaredNodeStructure(this.getDeclaredNodeStructure());
			answer.setDescription(this.getDescription());
			answer.setGetter(this.getGetter());
			answer.setInquiryMethod(this.getInquiryMethod());
			answer.setSubject(this.getSubject());
			// The assembled aggregation has no subject class, so a later findDN on it will not
			// match any DN node's LHS.
			answer.setSubjectClass("[none]");
			answer.setDnNode(topNode);
			answer.setMembers(new ArrayList());
			for (Iterator memberIter = getMembers().iterator(); memberIter.hasNext();) {
				Object currMember = memberIter.next();
				if (!(currMember instanceof Range)) continue;
				Range possibleRange = (Range) currMember;
				// Each member searches its own copy of the DN, as findDN consumes the DN it is given.
				Range nextFound = possibleRange.findDN((DN) dn.clone());
				if (nextFound != null) {
					answer.getMembers().add(nextFound);
				}
			}
			return answer;
		}
	}
	
	/**
	 * The rollup add: a Range candidate is merged into the range already rolled up here (the
	 * first member), so the members hold one range for the whole rolled up node; anything
	 * else is added as a member.
	 */
	public void addByRollingUp(Object inCandidate) throws AggregationException {
		List subordinates = getMembers();
		if ((inCandidate instanceof Range) && !subordinates.isEmpty() && (subordinates.get(0) instanceof Range)) {
			subordinates.set(0, ((Range) subordinates.get(0)).merge((Range) inCandidate));
		} else {
			subordinates.add(inCandidate);
		}
	}

	@Override
	public void add(int index, Object object) {
		List mems = getMembers();
		if (mems != null) mems.add(index, object);
	}
	
	
	@Override
	public Range deepCopy() throws AggregationException {
		DynamicRange copy = new DynamicRange();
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
		if (null == srcMembers) {
			copy.setMembers((List) null);
		} else {

			//Start from a shallow copy of the member list, then add a deep copy of each Range member.
			Class srcMembersClass = srcMembers.getClass();
			// The shallow copy is assumed to preserve the list class. Range members are then added
			// again as deep copies, so the result may hold both the shallow and the deep entries.
			List copyList = this.shallowCopy(srcMembersClass, srcMembers);
			for (Iterator memberIter = srcMembers.iterator(); memberIter.hasNext();) {
				Object currSrcMember = memberIter.next();
				if (!(currSrcMember instanceof Range)) continue;
				Range srcRange = (Range) currSrcMember;
				Range copyRange = srcRange.deepCopy();
				// Each copied child points back to the new parent, not to the original one.
				copyRange.setContext(copy);
				copyList.add(copyRange);
			}
			copy.setMembers(copyList);
		}
		return copy;
	}

}   // end of DynamicRange.java
