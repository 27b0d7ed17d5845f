/*
 * Transformer whose transform returns null for every input, null or otherwise.
 */
package org.dralevik.backbeat.transformer;

public class BackBeatExceptionToXML implements Transformer {

    public Object transform(Object inRawData) throws TransformerException {
        if (null == inRawData) {
            return null;
        }

        return null;
    }
}
