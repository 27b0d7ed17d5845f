package org.dralevik.monk;

import java.beans.PropertyDescriptor;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**  This is in essence the XML generator.  A call to the static method createXML
 *   will generate XML representing an inObject parameter.  For Objects that
 *   do not have <code>XMLInfo</code> instances to explain how to translate
 *   them into XML, <code>XMLInfo</code> instances are created on the fly
 *   for BEAN style objects.
 *
 */

public class XMLFactory{

    
/** a string of tab characters from which indentation is cut; it grows
 *  as deeper indentation is requested.
 */
private static String wholeLottaTabs =
"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
    
/**
 * The returned string is the shared buffer that tabs() cuts from, so indentation depth is bounded
 * only by how far tabs() doubles it.
 */
public static String getWholeLottaTabs(){ return wholeLottaTabs; }
/**
 * Any replacement must contain only tab characters and must not be null or empty, since tabs()
 * doubles it until it reaches the requested length and an empty string would never grow.
 */
public static void setWholeLottaTabs(String aWholeLottaTabs){
    wholeLottaTabs = aWholeLottaTabs;
}



private static final Logger log = Logger.getLogger("org.dralevik.monk");

public static Logger getLog(){ return log; }
    

/** This will create the XML representation of the inObject argument.
 *  In otherwords, this creates the first level at which the 
 *  <code>inObject</code> argument begins.
 */
public static String createXML(Object inObject) throws XMLInfoException {
    // Output always starts at indent level zero, and a null inObject yields null rather than an
    // empty string.
    return createXML(inObject, 0);
}


/** This will create the XML representation of the inObject argument and 
 *  write it to the <code>dest</code> argument.
 *  In other words, this creates the first level at which the 
 *  <code>inObject</code> argument begins.
 */
public static void createXML(Object inObject, OutputStream dest)
throws XMLInfoException{
    // The whole document is built in memory before anything is written to dest.
    String prelim = createXML(inObject,0);
    PrintWriter pw = new PrintWriter(dest);
    pw.println(prelim);
    // Closing the PrintWriter also closes dest, so the caller cannot write to that stream
    // afterwards.
    pw.close();
}

/** checks to see whether or not inObject is a collection or an array. 
 *  If it is an array, or a collection, we now enter a loop, generating a string
 *  for each member.  
 *  Otherwise, we look up the <code>XMLInfo</code> for the class of 
 *  inObject, and make sure its 
 *  <code>getElementName</code> provides a non-null, non-zero length name. 
 *  Then we call <code>createXML( inObject, itsXMLInfo, elementName, indentLevel ).</code>
 *  @returns String  an XML-ized version of the object named by inObject
 */

private static String createXML(Object inObject, int indentLevel)
throws XMLInfoException {
    // A null object produces null, and callers appending the result must skip it or they will get
    // the text "null".
    if ( inObject == null ) return null;
    XMLInfo outermost = null;
    outermost = XMLIntrospector.getXMLInfo(inObject.getClass());
    // Both tests are required: the XMLInfo must be flagged as a collection, and the object must
    // actually be a Map, Collection or array before it is iterated.
    if ( outermost.isCollection() && 
            ( isMap(inObject) || isCollection(inObject) || isArray(inObject) ))
    {
        Iterator memberIter = null;
        XMLInfo previousEncounter = null;
        if ( isArray(inObject) ){
            // This cast fails with ClassCastException for arrays of primitives, because only
            // object arrays can be viewed as Object[].
            memberIter = Arrays.asList((Object[])inObject).iterator();
        }else if ( isCollection(inObject) ){
            memberIter = ( ( Collection ) inObject ).iterator();
        }
        else{ // is a Map
            // Map members are the Map.Entry objects, so each entry is serialized as a bean in its
            // own right.
            memberIter = ( (Map) inObject).entrySet().iterator();
        }
        StringBuffer answer = new StringBuffer();
        // This looks up the container's class again rather than a member's class, so the null
        // check below can only trip when the container has no XMLInfo.
        previousEncounter = XMLIntrospector.getXMLInfo(inObject.getClass());
        if ( previousEncounter == null ){
            String err = "Unable to get XMLInfo for first member of inObject";
            throw new XMLInfoException(err);
        }
        answer.append(
             tabs(indentLevel) + "<" + outermost.getElementName() + "-collection\n"
        );
        Collection attributes = outermost.getAttributes();
        if ( attributes.size() > 0 ) answer.append("\n");
        Iterator attrIter = attributes.iterator();
        while ( attrIter.hasNext() ){
            PropertyDescriptor currAttr = (PropertyDescriptor) attrIter.next();
            String attrName = currAttr.getName();
            Method getter = currAttr.getReadMethod();
            if ( getter != null ){
                Object attrValue = null;
                try{
                    // Getter failures abort the whole collection, unlike the four-argument
                    // createXML, which catches every exception and returns null.
                    attrValue = getter.invoke(inObject, (Object[])null);
                }catch ( InvocationTargetException ex ){
                    throw new XMLInfoException(
                            "InvocationTargetException",ex
                    );
                }catch ( IllegalArgumentException ex ){
                    throw new XMLInfoException(
                            "IllegalArgumentException",ex
                    );
                }catch ( IllegalAccessException ex ){
                    throw new XMLInfoException(
                            "IllegalAccessException",ex
                    );
                }
                if ( attrValue != null ){
                    String attrStr = escape( attrValue.toString() );
                    answer.append(
                            tabs(indentLevel+1) +
                            attrName + " = " + "\"" + attrStr + "\"" + "\n"
                    );
                }
            }
        }
        answer.append(">\n");
        previousEncounter = null;
        // Members are written in iteration order, so the output order of unordered collections
        // such as HashSet is not stable.
        while ( memberIter.hasNext() ){
            Object currMember = memberIter.next();
            // A null member is left out, as a null property is.
            if ( currMember == null ) continue;
            XMLInfo currInfo = XMLIntrospector.getXMLInfo(currMember.getClass());
            if ( currInfo == null ){
                String err = "Unable to get XMLInfo for member of type " +
                        currMember.getClass().getName();
                throw new XMLInfoException(err);
            }
            String memberStr = createXML(currMember, indentLevel+1);
            if ( memberStr != null ) answer.append( memberStr );
            previousEncounter = currInfo;
        }
        answer.append(
                tabs(indentLevel) + "</" + outermost.getElementName() + "-collection>\n"
        );
        return answer.toString();
    }
    // Non-collection objects must have a non-empty element name, because it becomes the tag name.
    String topName = outermost.getElementName();
    if ( ( topName == null ) || ( topName.length() == 0 ) ){
        throw new XMLInfoException(
                inObject.getClass().getName() + " lacks an elementName."
        );
    }
    return createXML(inObject, outermost, topName, indentLevel);
}


/**  Create the XML that represents the information in <code>inObject</code>, using as
 *   a template the XMLInfo instance <code>inInfo</code>.  For each subordinate
 *   property that is an object, we call 
 *   <code>XMLIntrospector.getXMLInfo(Class forWhom )</code> to present 
 *   an XMLInfo for it, and recurse.
 */
 public static String createXML(
        Object inObject,
        XMLInfo inInfo,
        String inName,
        int indentLevel
    ) throws XMLInfoException {
    if ( inObject == null ) return null;
    try{
        if ( inInfo != null && inInfo.isCollection() && ( isCollection(inObject) || isArray(inObject) || isMap(inObject) ) ){
            Iterator memberIter = null;
            if ( isArray(inObject) ){
                memberIter = Arrays.asList((Object[])inObject).iterator();
            }else if ( isCollection(inObject) ){
                memberIter = ( ( Collection ) inObject ).iterator();
            }
            else{ // isMap(inObject)
                memberIter = ( (Map) inObject ).entrySet().iterator();
            }
            StringBuffer collAnswer = new StringBuffer();
            if ( ( inName != null ) && ( ! inName.equals("") ) ){
                boolean startTagEmitted = false;
                // An empty collection emits no start or end tag, so it produces an empty string
                // rather than an empty element.
                if ( ( memberIter != null ) && ( memberIter.hasNext() ) ){
                    collAnswer.append( tabs(indentLevel) + "<" + inName + ">\n" );
                    startTagEmitted = true;
                }
                while ( memberIter.hasNext() ){
                    Object currObj = memberIter.next();
                    // Each member is looked up by its own class, so the inName passed in is used
                    // only for the wrapper tag.
                    String currAnswer = createXML(currObj, indentLevel+1 );
                    if ( currAnswer != null ){
                        collAnswer.append( currAnswer + "\n" );
                    }
                }
                if ( startTagEmitted ){
                    // The closing tag gets no indentation and no trailing newline, unlike the
                    // opening tag.
                    collAnswer.append( "</" + inName + ">" );
                }
                String allAnswer = collAnswer.toString();
                return allAnswer;
            }
            else{
                throw new XMLInfoException(
                    "cannot process a collection/array with a null name"
                );
            }
        }
        XMLInfo info = (inInfo == null) ?
            XMLIntrospector.getXMLInfo( inObject.getClass() ) :
            inInfo;
        if ( info == null ) return null;
        
        StringBuffer answer = new StringBuffer();
        // A property name passed in as inName takes precedence over the class-derived element
        // name; null falls back to that element name.
        String currName = (inName == null) ? info.getElementName() : inName;
        answer.append(tabs(indentLevel) + "<" + currName + " ");
        Collection attributes = info.getAttributes();
        if ( attributes.size() > 0 ){ answer.append("\n"); }
        Iterator attrIter = attributes.iterator();
        while ( attrIter.hasNext() ){
            PropertyDescriptor currAttr = (PropertyDescriptor) attrIter.next();
            String attrName = currAttr.getName();
            Method getter = currAttr.getReadMethod();
            if ( getter == null ) {
                String err = "Unable to read property " +
                        attrName + " -- no getter method";
                log.warning( err );
            }
            Object attrValue = null;
            // A property with no getter is still emitted, with the literal value "[null]".
            if (null == getter )
                attrValue = "[null]";
            else
                attrValue = getter.invoke(inObject, (Object[])null);
            if ( attrValue != null ){
                String attrStr = escape( attrValue.toString() );
                answer.append( 
                        tabs(indentLevel+1) + attrName + " = " + "\"" + attrStr + "\""
                );
                // Attributes are separated by newlines, but none follows the last one, so the '/>'
                // or '>' lands on the same line as that attribute.
                if ( attrIter.hasNext() ) answer.append( "\n" );
            }
        }
        // An object with no element properties becomes a self-closing tag, and the closing tag
        // below is then skipped.
        if ( ( info.getElements() == null ) || ( info.getElements().size() == 0 ) ){
            answer.append( "/>\n" );
        }else{
            answer.append( ">\n" );
        }
        Collection elements = info.getElements();
        Iterator elemIter = elements.iterator();
        while ( elemIter.hasNext() ){
            PropertyDescriptor currElem = (PropertyDescriptor) elemIter.next();
            String childElemName = currElem.getName();
            Method currElemGetter = currElem.getReadMethod();
            if ( currElemGetter == null ){
                String warn = "unable to get property named " +
                        currElem.getName() + " -- no getter method";
                log.warning( warn );
                // A child property with no getter is skipped after a warning instead of failing
                // the whole object.
                continue;
            }
            Object currElemObj = 
                currElemGetter.invoke( inObject, (Object[])null );
            if ( currElemObj != null ){
                XMLInfo currElemInfo = 
                    XMLIntrospector.getXMLInfo( currElemObj.getClass() );
                String elemStr = 
                    createXML( 
                        currElemObj, currElemInfo, childElemName, indentLevel+1
                    );
                if ( elemStr != null ) answer.append( elemStr );
            }
        }
        if ( ( info.getElements() != null ) && ( info.getElements().size() > 0 ) ){
            // The closing tag must use currName, the same name as the start tag, so that tags stay
            // balanced.
            answer.append( "\n" + tabs(indentLevel) + "</" + currName + ">\n" );
        }else{
            answer.append( "\n" );
        }
        String theAnswer = answer.toString();
        return theAnswer;
    }catch ( Exception e ){
        // Every failure here, including getter exceptions, is printed and reaches the caller.
        e.printStackTrace();
        throw new XMLInfoException("unable to write " + inName, e);
    }
}


/**  Answer if inObject is a an implementation of <code>java.util.Collection</code>.
 */
private static boolean isCollection( Object inObject ){
    if ( inObject == null ) return false;
    return ( inObject instanceof Collection );
}


/**  Answer if inObject is a an implementation of <code>java.util.Map</code>.
 */
private static boolean isMap( Object inObject ){
    if ( inObject == null ) return false;
    return ( inObject instanceof Map );
}

/**  Answer if inObject is an array.
 */
private static boolean isArray( Object inObject ){
    if ( inObject == null ) return false;
    Class itsClass = inObject.getClass();
    return ( itsClass.isArray() );
}


/** return a <code>String</code> consisting of <code>howMany</code> tabs.  
 *  The tab character itself derives from the static attribute <code>wholeLottaTabs</code>.
 */
/**  The text as an attribute value: its markup characters as entity references.
 */
private static String escape( String text ){
    return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
}

private static String tabs(int howMany){
    // The tab buffer doubles until it is long enough. For example, 100 levels from the initial 38
    // tabs means 38 doubles to 76 and then to 152 before the substring is cut. A negative count
    // makes substring throw.
    while ( howMany > wholeLottaTabs.length() ){
        wholeLottaTabs = wholeLottaTabs + wholeLottaTabs;
    }
    return wholeLottaTabs.substring(0,howMany);
}



}
