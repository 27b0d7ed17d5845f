package org.dralevik.monk;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**  This class is part of a NAKED OBJECT style automatic serialization to
 *   the "strict" XML format.  Subclasses of this class are able to bind to
 *   a specific Java class and "explain" the XML for that class.  Particularly,
 *   we accomplish this by aggregating the <code>java.beans.PropertyDescriptor</code>
 *   items that the specific Java Class uses in its implementation as all the
 *   <i>public</i> <code>getXX</code> and <code>isXX</code> methods.  
 *   Those properties that are designated as <i>
 *   attributes</i> are loaded into an <code>ArrayList</code> held in 
 *   <code>attributes</code> and those properties designated as <i>elements
 *   </i> are loaded into an <code>ArrayList</code> in <code>elements</code>.
 *   So, conceptually,  <i>elements</i> become elements in a strict compliant
 *   XML document, and <i>attributes</i> become attributes in a strict compliant
 *   XML document.
 *   <p/>
 *   Simple types are typically treated as "attributes", that is, a bean property
 *   that has as a return type a simple type is typically a candidate to be an
 *   <i>attribute</i>.  Other classes must be explicitly added by subclasses of
 *   this class (which represent information about a particular class) using the
 *   <code>addAttribute</code> and <code>addElement</code> methods
 * <p/>
 *  Often subclass/superclass relationships affect the return type of a getXX
 *  or isXX method, and these auto-detected properties do not do what you want.
 *  In this case this class (which represents information about the specific
 *  beast) must <i>explicitly specify</i> what the actual properties are.
 * <p/>
 * <i>If a particular class has no associated <code>XMLInfo</code> subclass to 
 *    represent it's "how to be turned into an XML element or entity" logic,
 *    the automatic binding logic will generate an instance of <code>XMLInfo</code>
 *    for it by defaulting to assuming that <i> public <code>getXX</code> and 
 *    <code>isXX</code> methods are <code>elements</code> if their return types 
 *    are BEAN methods, and are <code>attributes</code> if their return types
 *    are any of the simple types you would expect</i>
 * </p>
 * <p/>
 * <i>Services</i>
 * <p/>
 * <ul>
 *    <li><code>addAttribute(...)</code> -- is used to declare that 
 *    the given appropriately named <code>PropertyDescriptor</code> 
 *    should be an attribute in the XML representation for any 
 *    object described by this instance.
 *    <li><code>addElement(...)</code> -- is used to declare that 
 *    the given appropriately named <code>PropertyDescriptor</code> 
 *    should be an element in the XML representation for any 
 *    object described by this instance.
 *    <li><code>getElementName()</code> is used to return the XML element name
 *    when some property requires an element with that name to be emitted.
 *    <li><code>getAttributes()</code> is used to return the attributes
 *    <code>Collection</code> that was created for just such an occasion.
 * </ul>
 */
public class XMLInfo extends SimpleBeanInfo{


    /**  The name of the XML element
     */
    private String elementName = null;
    
    /**
     * A null or empty name makes XMLFactory reject non-collection objects that use this info.
     */
    public String getElementName(){ return elementName; }
    public void setElementName(String aElementName){ elementName = aElementName; }
    
    /**  A list of the subordinate elements (properties) that are subordinate 
     *  attributes of an Object, and therefore will be turned into a
     *  subordinate element in the XML.
     */
    private Collection elements = new ArrayList();
    
    /**
     * XMLFactory treats a null or empty element collection as "no children" when it chooses
     * between a self-closing tag and a closing tag.
     */
    public Collection getElements(){ return elements; }
    public void setElements(Collection aElements){ elements = aElements; }
    
    /**  A list of the subordinate elements (properties) that are subordinate 
     *  attributes of an Object, and therefore will be turned into a
     *  subordinate attributes in the XML.
     */
    private Collection attributes = new ArrayList();
    
    /**
     * XMLFactory calls size() on this collection without a null check, so setting it to null
     * causes a NullPointerException during output.
     */
    public Collection getAttributes(){ return attributes; }
    public void setAttributes(Collection aAttributes){ attributes = aAttributes; }
    
    /**  Whether the described objects are emitted as collections of members.
     */
    private boolean treatAsCollection = false;
    
    /**
     * This holds the same flag that isCollection() returns.
     */
    public boolean getTreatAsCollection(){ return treatAsCollection; }
    public void setTreatAsCollection(boolean aTreatAsCollection){ 
        treatAsCollection = aTreatAsCollection; 
    }
    
    /**  The Class this XMLInfo describes.
     */
    private Class objectClass = null;

    /**  A Map of subordinate objectNames (properties) to subordinate XMLInfo
     *  instances, used to cache lookups.
     */
    private Map subordinates = new HashMap();
    
    /**
     * This cache is keyed by property name only, so two different objects under the same name
     * share the first XMLInfo that was found.
     */
    public Map getSubordinates(){ return subordinates; }
    public void setSubordinates(Map aSubordinates){ subordinates = aSubordinates; }
    
    /**
     * The class must be set before addAttribute(String) or addElement(String) can resolve names.
     */
    public XMLInfo(Class inClass){
        setObjectClass(inClass);
    }

    public XMLInfo(){}
    
    
    /**  Not implemented; always answers null.
     */
    public String toXML(Object inObject) throws ClassCastException{
        return null;
        
    }
    
    //////////////////////////////////////////////////////////////////////////////
    //
    // The various methods that are useful to extending classes for adding
    // subordinate dependencies...
    //
    //////////////////////////////////////////////////////////////////////////////
    
    public void addAttribute(String inName) throws XMLInfoException{
        // An unknown name, or an unset class, is silently ignored rather than reported.
        PropertyDescriptor desc = getPropertyDescriptor(inName);
        if ( desc != null){
            getAttributes().add(desc);
        }
    }
    
    public void addAttribute(PropertyDescriptor inProperty) 
        throws XMLInfoException {
        if ( inProperty == null ){
            throw new XMLInfoException(
                "addAttribute cannot add a null PropertyDescriptor"
            );
        }
        getAttributes().add(inProperty);
    }
    
    public void addElement(PropertyDescriptor inProperty) 
        throws XMLInfoException {
        if ( inProperty == null ){
            throw new XMLInfoException(
                "addElement cannot add a null PropertyDescriptor"
            );
        }
        getElements().add(inProperty);
    }
    
    public void addElement(String inName) throws XMLInfoException{
        PropertyDescriptor desc = getPropertyDescriptor(inName);
        if ( desc != null){
            getElements().add(desc);
        }
    }

    /**  Return any <code>java.beans.PropertyDescriptor</code> instance in the 
     *  array of property descriptors that have the same name as the method
     *  argument.
     */
    
    public PropertyDescriptor getPropertyDescriptor(String inName){
        // Without a class there is nothing to introspect, so no descriptor can be found.
        Class oc = getObjectClass();
        if ( oc == null ){
            return null;
        }
        try{
            PropertyDescriptor[] descs = 
                Introspector.getBeanInfo(getObjectClass()).getPropertyDescriptors();
            for (int i = 0; i < descs.length; i++){
                if ( descs[i].getName().equals(inName) ) return descs[i];
            }
            return null;
        }catch ( IntrospectionException IE ){
            return null;
        }
    }
    
    /**  This answers the Class that this XMLInfo instance is for.
     */
    public Class getObjectClass(){ return objectClass; }
    /**  This accepts the argument as the Class that this XMLInfo instance is for.
     */
    public void setObjectClass(Class aObjectClass){ objectClass = aObjectClass; }

    /**  This answers the XMLInfo instance for the named subordinate Object.
     *
     *  @param  inSubordinateName  <code>String</code> the property name 
     *                     designating the Object whose XMLInfo is requested.
     *  @param  inObject <code>Object</code> the subordinate Object that
     *                     will be the target for the answer XMLInfo.
     *  @return  <code>XMLInfo</code> the answer to the requested XMLInfo for the 
     *                                Object whose name is inSubordinateName 
     *                                argument.
     */
     public XMLInfo getXMLInfo(String inSubordinateName, Object inObject)
     throws XMLInfoException {
         // The lookup for a name is cached and reused for later calls while inObject's class
         // stays the same.
         XMLInfo subordinate = (XMLInfo) getSubordinates().get(inSubordinateName);
         if ( subordinate == null
              || ( inObject != null && subordinate.getObjectClass() != inObject.getClass() ) ){
            // A null inObject throws NullPointerException on a cache miss.
            subordinate = XMLIntrospector.getXMLInfo(inObject.getClass());
            getSubordinates().put(inSubordinateName, subordinate);
         }
         return subordinate;
     }
     
     
     ////////////////////////////////////////////////////////////////////////
     //
     // Various and Sundry "is xx" methods...
     //
     ////////////////////////////////////////////////////////////////////////
     
     /**  Answers whether the described Class is treated as a collection.
      */
     public boolean isCollection(){ return treatAsCollection; }
     
    @Override
    public boolean equals( Object inRHS ){
        if ( inRHS == null ) return false;
        if ( ! ( inRHS instanceof XMLInfo ) ) return false;
        XMLInfo rhs = (XMLInfo)inRHS;
        XMLInfo lhs = this;
        Class rhsClass = rhs.getObjectClass();
        Class lhsClass = lhs.getObjectClass();
        // Equal when both describe the same class (or both none).
        return
            java.util.Objects.equals( rhsClass, lhsClass );
    }

    @Override
    public int hashCode(){ return java.util.Objects.hashCode( getObjectClass() ); }
}
