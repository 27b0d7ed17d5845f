package org.dralevik.monk;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Collection;
import java.util.Map;

import org.dralevik.beans.Introspector;

/**  This Class supports the automatic generation of XML through the naked bean
 *   implementation, a lot of the methods that support the XMLFactory class
 *   in performing it's duties.
 */
class XMLIntrospector{

/**  This is the list of packages that we will search to find <code>XMLInfo</code>
 *  subclasses for the particular item for which the
 *  <code>getXMLInfo(Class)</code> has been requested.
 */
private static String[] beanInfoSearchPaths = { "org.dralevik.monk" };

public static String[] getBeanInfoSearchPaths(){ return beanInfoSearchPaths; }

public static void setBeanInfoSearchPaths( String[] newValue ){
    beanInfoSearchPaths = newValue;
}


/**  This method answers an appropriate <code>XMLInfo</code> subclass for 
 *   the <code>forWhom</code> argument.
 */
static XMLInfo getXMLInfo( Class forWhom )
throws XMLInfoException{
    // A companion class is found by naming convention: the class name followed by "XMLInfo". For
    // example, com.x.Foo is looked up as com.x.FooXMLInfo.
    String infoName = forWhom.getName() + "XMLInfo";
    Class infoClass = null;
    XMLInfo answer = null;
    try{
        infoClass = Class.forName( infoName );
        try{
            // A class that is found but is not an XMLInfo throws ClassCastException, which the
            // outer catch turns into the search-path fallback.
            answer = (XMLInfo) infoClass.newInstance();
        }catch( IllegalAccessException ex ){
            String err = "IllegalAccessException: " + ex;
            throw new XMLInfoException(err,ex);
        }catch( InstantiationException ex ){
            String err = "InstantiationException:  " + ex;
            throw new XMLInfoException(err,ex);
        }
        return answer;
    }catch( XMLInfoException broken ){
        // a companion that exists but cannot be made is an error, not a reason to look elsewhere
        throw broken;
    }catch( Exception cnfe ){
        // fall back to the simple class name in each search path
        int lastDot = infoName.lastIndexOf(".");
        // Only the simple name is kept, for example FooXMLInfo, so that each search package can be
        // prefixed to it.
        infoName = infoName.substring( lastDot + 1 );
        String[] paths = getBeanInfoSearchPaths();
        if ( paths == null || paths.length == 0 ){ return autoGenerate(forWhom); }
        int idx = 0;
        while ( idx < paths.length ){
            String currTry = paths[idx] + "." + infoName;
            try{ 
                // Paths are tried in order, and the first class that is found wins.
                infoClass = Class.forName(currTry);
            }catch ( ClassNotFoundException ex1 ){
                idx++;
                continue;
            }
            try{
                answer = (XMLInfo) infoClass.newInstance();
            }catch ( IllegalAccessException ex2 ){
                String err = "IllegalAccessException:  " + ex2;
                throw new XMLInfoException(err,ex2);
            }catch( InstantiationException ex2 ){
                String err = "InstantiationException:  " + ex2;
                throw new XMLInfoException( err, ex2 );
            }
            return answer;
        }
    }
    // This line is reached when no search path supplies a class.
    return autoGenerate(forWhom);       
}


/**  This is how we get the instance of XMLInfo subclass that will be the
 *   explanation, how to turn objects into XMLInfo elements, for the passed
 *   Object.  Our technique is to find the <code>Class</code> 
 *   forWhich forWhom is 
 *   an instance of, create the String for the class that is it's implementation
 *   name --  {Class.getName()}XMLInfo.  Then, in a try-catch
 *   construct, we use <code>Class.forName(infoName)</code> to create the 
 *   XMLInfo subclass instance.  If this throws a ClassNotFoundException, we
 *   catch it, and we automatically generate an XMLInfo for the user
 */
static XMLInfo getXMLInfo( Object forWhom )
throws XMLInfoException{
    try{
        Class forWhichClass = forWhom.getClass();
        String infoName = forWhichClass.getName() + "XMLInfo";
        Class infoClass = Class.forName( infoName );
        XMLInfo answer = (XMLInfo) infoClass.newInstance();
        return answer;
    }catch ( ClassNotFoundException CNFE ){
        // Unlike the Class overload, this one does not try the search paths.
        return autoGenerate(forWhom);
    }catch ( ClassCastException CCE ){
        throw new XMLInfoException( 
            forWhom.getClass().getName() + " is not an XMLInfo subclass.", CCE
        );
    }catch ( IllegalAccessException IAE ){
        throw new XMLInfoException( 
            forWhom.getClass().getName() + 
                "'s ctor caused an IllegalAccessException", IAE
        );
    }catch ( InstantiationException IE ){
        throw new XMLInfoException( 
            forWhom.getClass().getName() + 
                "'s ctor caused an InstantiationException", IE
        );
    }
}

private static XMLInfo autoGenerateMapEntry( Object forWhom ){
    XMLInfo answer = new XMLInfo();
    answer.setObjectClass( Map.Entry.class );
    return answer;
}

/**  This is how we auto-generate an XMLInfo when one is not present,
 *   based on the class of <code>forWhom</code>.
 */
private static XMLInfo autoGenerate( Object forWhom ){
	return (forWhom == null) ?
		null :
		autoGenerate(forWhom.getClass());
}

/**  This is how we auto-generate an XMLInfo when one is not present.  
 *   Fundamental-typed properties become attributes, all others become
 *   elements; the element name is the class name with dots turned to dashes.
 */
private static XMLInfo autoGenerate( Class forWhom ){
    if ( forWhom == null ) return null;
    XMLInfo answer = new XMLInfo();
    try{
        Class itsClass = forWhom;
        PropertyDescriptor[] descs = 
            Introspector.getBeanInfo(itsClass).getPropertyDescriptors();
        for (int i = 0; i < descs.length; i++){
            PropertyDescriptor currProperty = descs[i];
            // Every bean exposes getClass() as a "class" property, and serializing it would be
            // pointless and recursive.
            if ( ! currProperty.getName().equals( "class" ) ){
                Class propertyClass = currProperty.getPropertyType();
                if ( isFundamentalType( propertyClass ) ){
                    answer.addAttribute(currProperty);
                }
                else{ answer.addElement(currProperty); }
            }            
        }
        // The element name is the dotted class name with dashes, for example java.util.ArrayList
        // becomes java-util-ArrayList.
        answer.setElementName( dotToDash( itsClass.getName() ) );
        answer.setObjectClass( forWhom );
        if ( 
                Collection.class.isAssignableFrom(forWhom) ||
                Map.class.isAssignableFrom( forWhom ) 
        ){
            answer.setTreatAsCollection( true );
        }
        return answer;
    }catch ( IntrospectionException IE ){
        // Any introspection failure yields null, and callers treat that as "no XMLInfo".
        return null;
    }catch ( XMLInfoException xx ){
        return null;
    }
}

/**  Turn a <code>String</code> containing <code>.</code> dots to dashes '-'.
 */

private static String dotToDash( String dashed ){
    String answer = dashed.replace('.','-');
    return answer;
}

private static boolean isFundamentalType( Class inClass ){
    if ( inClass == null ) return false;
    if ( inClass.isPrimitive() ) return true;
    // Arrays are checked before the package lookup because array classes have no package.
    if ( inClass.isArray() ) return false;
    Package pkg = inClass.getPackage();
    if ( pkg == null ){
        System.err.println(
            "Warning:  Class " + inClass.getName() + 
            " has a null package"
        );
        return false;
    }
    String pkgName = pkg.getName();
    if ( pkgName == null ){
        System.err.println(
            "Warning:  Class " + inClass.getName() + " has an empty package name"
        );
        return false;
    }
    // Every java.lang type, including String and the wrapper classes, is written as an attribute
    // using toString().
    if ( pkgName.equals("java.lang") ) return true;
    if ( 
            inClass.getName().equals("java.sql.Date") ||
            inClass.getName().equals("java.util.Date")
    ){
        return true;
    }
    return false;
}

}
