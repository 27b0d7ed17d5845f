package org.dralevik.backbeat.transformer;

/**
 * transforms one form of business data into another.  This is used to help make
 * objects pluggable.  The BackBeat framework will invoke this method on your
 * object, so all you simply need to do in your Transformer implementation is
 * write code to transform other business objects and their data into the objects
 * and data that BackBeat uses on the deeper layers.  This is where you make
 * your champion presentation layer work perfectly with this framework.
 * 
 * differences between a Converter and a Transformer:
 * 
 * a Converter handles the mechanics of generating the correct data from the
 * contents of a session bean provided by the client.  A Transformer takes the
 * output of a Converter (business data) and transforms it into other domain
 * formats that are expected to be provided back to the client.</p>
 */
public interface Transformer {
    /**
     * this method gets invoked by the BackBeat framework.  You must transform
     * the input objects into data that can be consumed by the rest of
     * BackBeat's operation without having to perform any additional
     * transformations to the results.  In other words, it's up to you to
     * make your stuff work
     * 
     * @param inRawData business object from the back-end system
     * @return data that BackBeat can consume internally
     */
    public Object transform(Object inRawData) throws TransformerException;
}
