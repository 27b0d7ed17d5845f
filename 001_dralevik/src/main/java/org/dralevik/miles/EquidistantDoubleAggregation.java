package org.dralevik.miles;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class representing a double-precision range, where the numbers are evenly
 * divided into the given number of ranges.  For example, the range from 0-100,
 * divided into 5 parts would be split into the ranges 0-20, 20-40,...80-100.
 */
public class EquidistantDoubleAggregation extends Aggregation {
	
	
	private Integer numberRanges = null;
	private Double first = null;
	private Double increment = null;
	
	/**
	 * Determines if this Aggregation is a leaf node or not.
	 */
	@Override
	public boolean isLeafNode() {
		// Counts as a leaf only when the members object is itself a Range, which is the reverse of
		// DynamicRange's test.
		if (getMembers() instanceof Range) return true;
		return false;
	}
	
	/**
	 * @return the numberRanges
	 */
	public Integer getNumberRanges() {
		return numberRanges;
	}

	/**
	 * @param aNumberRanges the numberRanges to set
	 */
	public void setNumberRanges(Integer aNumberRanges) {
		numberRanges = aNumberRanges;
	}

	/**
	 * @return the first
	 */
	public Double getFirst() {
		return first;
	}

	/**
	 * @param aFirst the first to set
	 */
	public void setFirst(Double aFirst) {
		first = aFirst;
	}

	/**
	 * @return the increment
	 */
	public Double getIncrement() {
		return increment;
	}

	/**
	 * @param aIncrement the increment to set
	 */
	public void setIncrement(Double aIncrement) {
		increment = aIncrement;
	}

	/**
	 * Function for accessing the members of this class.  Note
	 * that this is overridden to produce the members on an as-needed
	 * basis when no members are stored.
	 * <p> 
	 * The generated members are UnaryRanges, one for each floor, starting at first
	 * and stepping by increment.
	 * 
	 */
	@Override
	public List getMembers() {
		List members = super.getMembers();
		// When nothing is stored, the members are generated and stored, so later calls see what
		// was added to them.
		if ((null == members) || (0 == members.size())) {
			//Construct them on the fly.
			members = new CopyOnWriteArrayList();
			// first, increment and numberRanges must all be set, or this throws. With first 0,
			// increment 20 and 5 ranges, the floors are 0, 20, 40, 60 and 80.
			double currFloor = getFirst().doubleValue();
			double increment = getIncrement().doubleValue();
			for (int idx=0; idx<getNumberRanges().intValue(); idx++) {
				UnaryRange<Double> newMember = new UnaryRange<Double>();
				newMember.setSubject(this.getSubject());
				newMember.setGetter(this.getGetter());
				newMember.setFloor(new Double(currFloor));
				newMember.setDescription((String) null);
				newMember.setMembers(new CopyOnWriteArrayList());
				currFloor += increment;
				members.add(newMember);
			}
			this.members = members;
		}
		return members;
	}
	
	@Override
	public Range deepCopy() throws AggregationException {

		EquidistantDoubleAggregation copy = new EquidistantDoubleAggregation();
		copy.setAggregationName(this.getAggregationName());
		copy.setAggregationType(this.getAggregationType());
		Range srcBlueprint = this.getBlueprint();
		copy.setBlueprint(null == srcBlueprint ? null : srcBlueprint.shallowCopy());
		copy.setDeclaredNodeStructure(this.getDeclaredNodeStructure());
		copy.setDescription(this.getDescription());
		copy.setDnNode(this.getDnNode());
		copy.setFirst(this.getFirst());
		copy.setGetter(this.getGetter());
		copy.setIncrement(this.getIncrement());
		copy.setInquiryMethod(this.getInquiryMethod());
		copy.setNumberRanges(this.getNumberRanges());
		copy.setPassivator(this.getPassivator());
		copy.setPersistenceHandle(this.getPersistenceHandle());
		copy.setSerializable(this.isSerializable());
		copy.setSubject(this.getSubject());
		copy.setSubjectClass(this.getSubjectClass());
		copy.setContext(this.getContext());
		copy.setRangeSurgeon(this.getRangeSurgeon());
		
		// Calls the overriding getMembers, so a copy of an empty aggregation stores the generated
		// members instead of leaving its list empty.
		List srcMembers = this.getMembers();
		if (null == srcMembers) {
			copy.setMembers((List) null);
		} else {

			//Start from a shallow copy of the member list, then add a deep copy of each Range member.
			Class srcMembersClass = srcMembers.getClass();
			List copyList = this.shallowCopy(srcMembersClass, srcMembers);
			for (Iterator memberIter = srcMembers.iterator(); memberIter.hasNext();) {
				Object currSrcMember = memberIter.next();
				if (!(currSrcMember instanceof Range)) continue;
				Range srcRange = (Range) currSrcMember;
				Range copyRange = srcRange.deepCopy();
				copyRange.setContext(copy);
				copyList.add(copyRange);
			}
			copy.setMembers(copyList);
		}
		return copy;
	}

	@Override
	public boolean equals(Object inRHS) {
		if (null == inRHS) return false;
		if (inRHS instanceof EquidistantDoubleAggregation) {
			EquidistantDoubleAggregation rhs = (EquidistantDoubleAggregation) inRHS;
			// Equal when first, increment and numberRanges are: they define the same ranges. The
			// members are ignored here and in hashCode.
			return Objects.equals(this.getFirst(), rhs.getFirst())
				&& Objects.equals(this.getIncrement(), rhs.getIncrement())
				&& Objects.equals(this.getNumberRanges(), rhs.getNumberRanges());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.getFirst(), this.getIncrement(), this.getNumberRanges());
	}
	
	

}   // end of EquidistantDoubleAggregation.java
