package org.dralevik.miles;

/**
 * A BinaryRange that adds nothing to BinaryRange; it marks an empty range.
 */

public class EmptyBinaryRange extends BinaryRange {

}   // end of EmptyBinaryRange.java
