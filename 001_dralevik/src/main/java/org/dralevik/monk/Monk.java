package org.dralevik.monk;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
   Monk.java
   <p>
   A Monk is a (factory) builder of plain old Java objects (POJOs).
   Specifically, it can be asked to create instances of the POJOs
   by either handing the Monk a DOM document, a Node, or a set of
   XML text.  In all cases the Monk's create methods will return
   one or more POJO objects as leafs in the tree under the root node
   passed to it.
   <p>
   
 */
public class Monk {

    // by default, initialize with bundled Monk.props.  

    private static String propFileName = "Monk.props";

    /**
     * True only after every entry of the properties file resolved to a class.
     */
    private boolean configLoaded = false;

    private static final Logger log = Logger.getLogger("org.dralevik.monk");

    private Blueprints domain = null;

    /**
     * Maps XML element name to Class, filled from the properties file and used when no blueprints
     * apply.
     */
    private Map classMap = new HashMap();

    private Monk(Blueprints domainBlueprints) throws MonkException {
	super();
	// Configuration is loaded before the domain is set, while the public no-argument form does the
	// reverse. Neither step reads what the other sets.
	loadConfiguration();
	setDomain(domainBlueprints);
    } // ..Monk(Blueprints)

    public Monk() throws MonkException {
	super();
	setDomain(new Blueprints());
	loadConfiguration();
    } // ..Monk()

    /**
       A special Monk constructor that simply configures itself
       based solely on the configuration information found when
       invoked with Monk.props on the classpath.
       <p>

       This special Monk ctor is used to bootstrap Monk's internal
       domain and serves as teh foundation for a Monk capable of
       interpreting an XML file based solely on the registry entries
       (and their synonyms) found in Monk.props.
       <p>
       
     */
    public Monk(Class bootstrapConfigClass) {
	super();
	setDomain(new Blueprints());
	try {
	    loadConfiguration(bootstrapConfigClass);
	} catch (MonkException ex) {
	    final String fatal = "unable to bootstrap a Monk from " 
		+ bootstrapConfigClass.getName();
	    // The unchecked exception keeps this constructor free of a throws clause.
	    throw new IllegalStateException(fatal);
	}
    } // ..Monk(Class)


    private Monk(InputStream domainBlueprints) throws MonkException { 
    } // ..Monk(InputStream)


    public Blueprints getDomain() {
	return domain;
    } // ..getDomain()

    public void setDomain(Blueprints aDomain) {
	this.domain = aDomain;
    } // ..setDomain(Blueprints)

    private void loadConfiguration() throws MonkException {
	loadConfiguration(Monk.class);
    } // ..loadConfiguration()

    private void loadConfiguration(Class thisClass) throws MonkException {
	InputStream fis = null;
	try {
	    // A name without a leading slash resolves against the package of thisClass, so Monk.props
	    // is looked up next to Monk or next to the bootstrap class.
	    fis = thisClass.getResourceAsStream(propFileName);

	    if (fis == null) {
		final String err = ":unable to local Monk.props file, "
		    + "cannot proceed";
		log.log(Level.SEVERE,err);
		throw new MonkException(err);
	    }

	    final Properties classProps = new Properties();

	    classProps.load(fis);

	    fis.close(); // done, yes, I know I'll close it twice 
	    // (covers any premature returns out of the loop/try)

	    // now iterate over the properties (which are 
	    // XML node types to Java class names)
	    final Iterator mapIter = classProps.keySet().iterator();

	    while (mapIter.hasNext()) {
		String xmlName = (String) mapIter.next();
		String className = (String) 
		    classProps.get(xmlName);
		// Each key is an XML element name and each value a fully qualified class name, e.g.
		// order=some.pkg.Order.
		try {
		    Class c = Class.forName(className);
		    classMap.put(xmlName,c);
		} catch (ClassNotFoundException CNFE) {
		    final String err = ":ClassNotFoundException when searching "
			+ "for " + className + ":" + CNFE;
		    log.log(Level.SEVERE,err,CNFE);
		    // One unknown class aborts the load. Entries put before it stay in classMap,
		    // configLoaded stays false, and the next create call reads the whole file again.
		    throw new MonkException(err,CNFE);
		} // ..if ClassNotFound()
	    } // ..while moreElements
	} catch (IOException e) {
	    final String err = ":caught IOException when reading "
		+ "Monk.props:" + e;
	    log.log(Level.SEVERE,err,e);
	    throw new MonkException(err,e);
	} finally {
	    if (fis != null) {
		try {
		    fis.close();
		} catch (Throwable eatIt) {
		    // I swear that all errors to closing ths file at this point
		    // in the process are inconsequential.
		} // ..eatIt
	    } // ..not null
	} // ..finally
	
	// Set only after every class resolved; the create methods reload while this is false.
	this.configLoaded = true;
    } // ..loadConfiguration(Class)


    private Class findBestClass(Node inNode,Map blueprints) throws MonkException {

	final String nodeName = inNode.getNodeName();

	// Comment nodes yield null before the blueprint lookup. Every other node needs metadata under
	// its element name, or creation fails.
	if ((nodeName != null) && nodeName.equals("#comment")) {
	    final String info = "skipping #comment node";
	    log.info(info);
	    return null;
	}

	ClassMetaData metaData = (ClassMetaData) blueprints.get(nodeName);

	if (metaData == null) {
	    final String err = ":no metadata for XML node " + nodeName;
	    log.log(Level.SEVERE,err);
	    throw new MonkException(err);
	}
	Class answer = metaData.getSubjectClass();
	
	if (answer == null) {
	    final String err = ":null subjectClass in "
		+ nodeName + "'s metadata";
	    log.log(Level.SEVERE,err);
	    MonkConfigurationException ofe = 
		new MonkConfigurationException(err);
	    ofe.setErrantNode(inNode);
	    throw ofe;
	}
	return answer;
    } // ..findBestClass(Node,blueprints)

    private Class findBestClass(Node inNode) throws MonkException {
	if (inNode == null) {
	    final String err = ":inNode is null";
	    log.log(Level.SEVERE,err);
	    MonkConfigurationException ofe = 
		new MonkConfigurationException(err);
	    ofe.setErrantNode(inNode);
	    throw ofe;
	}
	
	NamedNodeMap nnm = inNode.getAttributes();

	// getAttributes returns null only for nodes that are not elements, such as comments. An
	// element without attributes gets an empty map and is still looked up in classMap.
	if (nnm != null) {
	    // A meta-name attribute naming a class overrides the classMap entry for the element name.
	    Node metaNode = nnm.getNamedItem("meta-name");
	    if (metaNode != null) {
		try {
		    return Class.forName(metaNode.getNodeValue());
		} catch (ClassNotFoundException CNFE) {
		    final String err = ":meta-name " 
			+ metaNode.getNodeValue()
			+ " is an unknown Class";
		    log.log(Level.SEVERE,err,CNFE);
		    MonkException ofe = new MonkException(err,CNFE);
		    ofe.setErrantNode(inNode);
		    throw ofe;
		} // ..if CNFE
	    } // NO META-NAME
	    // start using the classMap
	    final String nodeName = inNode.getNodeName();

	    // The element name java-lang-string is reserved and maps to String without consulting
	    // classMap.
	    if (nodeName.equals("java-lang-string")) {
		// lacking any specific info, try 
		// and create a java.lang.String
		return String.class;
	    }

	    final Class correspondingClass = (Class) classMap.get(nodeName);
	    if (correspondingClass == null) {
		final String err = ":unable to find corresponding class "
		    + "for node named " + nodeName;
		log.log(Level.SEVERE,err);
		MonkException ofe = new MonkException(err);
		ofe.setErrantNode(inNode);
		throw ofe;
	    }
	    
	    return correspondingClass;
	} // ..use classMap
	final String info = "Encountered a node with no attributes (probably a comment)";
	log.info(info);
	return null;
    } // ..findBestClass(Node)

    public Object create(Node inNode, Map blueprints) throws MonkException {
	return create(inNode,blueprints,new Stack());
    } // ..create(Node,Map)

    /**
       Create constructs the application domain data structure (POJOs)
       associated with the inNode and its descendants.  This method
       assumes a null context stack (suitable for creating new object
       roots).
       <p>
     */
    public Object create(Node inNode) throws MonkException {
	if (inNode == null) {
	    final String err = ":null Node";
	    log.log(Level.SEVERE,err);
	    throw new MonkException(err);
	}

	if (!configLoaded) {
	    loadConfiguration();
	}

	try {
	    Class correspondingClass = findBestClass(inNode);

	    if (correspondingClass == null) {
		// nodes without attributes (e.g. comments) yield nothing
		return null;
	    }

	    // A node mapped to String must carry a value attribute. Its text becomes the object
	    // itself, and no setters run.
	    if (correspondingClass.equals(String.class)) {
		// just return the simple String value
		String answerString = inNode.getAttributes()
		    .getNamedItem("value").getNodeValue();
		return answerString;
	    } // ..java.lang.String

	    NamedNodeMap attribs = inNode.getAttributes();
	    Node ctorArg = attribs.getNamedItem("ctor-argument");
	    Object newNode = null;
	    // With a ctor-argument attribute the object is made through a public String constructor.
	    // Otherwise the class needs an accessible no-argument constructor.
	    if (ctorArg != null) {
		newNode = constructFromString(ctorArg.getNodeValue(),
					      correspondingClass);
	    } else {
		newNode = correspondingClass.newInstance();
	    }

	    final NamedNodeMap nnm = inNode.getAttributes();
	    // Every other attribute is set as a String with no metadata, so the blueprint route of
	    // setAttribute never applies here.
	    for (int attrIdx = 0; attrIdx < nnm.getLength(); attrIdx++) {

		final Node currAttr = nnm.item(attrIdx);
		if (currAttr.getNodeName().equals("meta-name") 
		    || currAttr.getNodeName().equals("ctor-argument")) {
		    // skip this one
		    continue;
		}
		
		Object currValue = null;

		currValue = currAttr.getNodeValue();
		setAttribute(correspondingClass,newNode,
			     currAttr.getNodeName(),currValue,
			     null);
	    } // ..for attrIdx
	    
	    return newNode;
	} catch (IllegalAccessException IAE) {
	    final String err = ":IllegalAccessException:" + IAE;
	    log.log(Level.SEVERE,err,IAE);
	    MonkException ofe = new MonkException(err,IAE);
	    ofe.setErrantNode(inNode);
	    throw ofe;
	} catch (InstantiationException IE) {
	    final String err = ":InstantiationException:" + IE;
	    log.log(Level.SEVERE,err,IE);
	    MonkException ofe = new MonkException(err,IE);
	    ofe.setErrantNode(inNode);
	    throw ofe;
	} // ..catch
    } // ..create(Node)

    /**
     * With no blueprints the document is built from classMap alone; otherwise the domain serves as
     * the blueprints map.
     */
    public Object create(Document inDocument) throws MonkException {

	Blueprints bp = getDomain();
	if ((bp == null) || (bp.size() == 0)) {
	    // no blueprints, so rely on the classMap alone
	    final Node rootNode = inDocument.getDocumentElement();
	    return processNode(rootNode);
	}

	return create(inDocument,getDomain());
    } // ..create(Document)

    public Object create(Document inDocument, Map blueprints) throws MonkException {
	if (!configLoaded) {
	    loadConfiguration();
	}

	Node root = inDocument.getDocumentElement();

	try {
	    // Each document starts with an empty context stack, so "../" never reaches objects of an
	    // earlier document.
	    Stack contextStack = new Stack();
	    return processNode(root,blueprints,contextStack);
	} catch (MonkException OFE) {
	    final String err = ":MonkException:" + OFE;
	    log.log(Level.SEVERE,err,OFE);
	    throw OFE;
	}
    } // ..create(Document,Map)

    private Object processNode(Node inNode, Map blueprints) throws MonkException {
	if (inNode == null) {
	    log.info(":inNode is null, ergo returning null");
	    return null;
	}
  	// create(Node, Map) gives every node its own empty stack, so on this path "../" arguments find
  	// no context and fail.
  	Object answer = create(inNode,blueprints);
	if (answer == null) {
	    log.info(":answer is null, ergo returning null");
	    return answer;
	}

	final ClassMetaData nodeMetaData = 
	    (ClassMetaData) blueprints.get(inNode.getNodeName());

	final NodeList kids = inNode.getChildNodes();
	for (int kidIdx = 0; kidIdx < kids.getLength(); kidIdx++) {
	    final Node currKid = kids.item(kidIdx);
	     // Only text children are skipped; comment children come back null and are dropped.
	     if (currKid.getNodeType() != Node.TEXT_NODE) {
		Object appDomainManifestation = 
		    processNode(kids.item(kidIdx),blueprints); 
		if (appDomainManifestation != null) {
		    setAttribute(answer.getClass(),answer,
				 kids.item(kidIdx).getNodeName(),
				 appDomainManifestation,nodeMetaData);
		}
	    } // ..if TEXT
	} // ..for kidIdx
	return answer;
    } // ..processNode(Node,Map)
	


    private Object processNode(Node inNode) throws MonkException {
	if (inNode == null) {
	    log.info(":null inNode, ergo returning null");
	    return null;
	}
  	Object answer = create(inNode);
	if (answer == null) {
	    log.info(":null answer");
	    return answer;
	}
	final NodeList kids = inNode.getChildNodes();
	for (int kidIdx = 0; kidIdx < kids.getLength(); kidIdx++) {
	    final Node currKid = kids.item(kidIdx);
	     if (currKid.getNodeType() != Node.TEXT_NODE) {
		Object appDomainManifestation = 
		    processNode(kids.item(kidIdx)); 
		if (appDomainManifestation != null) {
		    setAttribute(answer.getClass(),answer,
				 kids.item(kidIdx).getNodeName(),
				 appDomainManifestation,null);
		}
	    } // ..if TEXT
	} // ..for kidIdx
	return answer;
    } // ..processNode(Node)

    // converts a hyphenated XML name to a camel-case Java name
    private String javaName(String xmlName) {
	if (xmlName == null) {
	    return null;
	}
	if (xmlName.length() == 0) {
	    return "";
	}

	final StringBuffer answer = new StringBuffer();
	// The first letter is always lower-cased. Each dash is dropped and the next character
	// upper-cased: "Line-item" becomes "lineItem". A trailing dash vanishes, so "size-" gives
	// "size". A double dash keeps one dash, because the second is upper-cased as it is, so "a--b"
	// gives "a-b".
	answer.append(Character.toLowerCase(xmlName.charAt(0)));
	for (int idx = 1; idx < xmlName.length(); ) {
	    char currChar = xmlName.charAt(idx);
	    if (currChar != '-') {
		answer.append(currChar);
		idx++;
	    } else { // character is a dash, firs  skip past it
		idx++; // if there are no more characters, this will
		// force the loop to terminate when it gets back to
		// the test
		if (idx < xmlName.length()) {
		    currChar = xmlName.charAt(idx);
		    answer.append(Character.toUpperCase(currChar));
		    idx++;
		} // ..if there are more characters to process
	    } // ..if non-hyphen
	} // ..for idx
	return answer.toString();
    } // ..javaName()

    private Object createInstance(Node inNode,
				  ClassMetaData metaData) throws MonkException {
	// The elements are Attribute objects. Every formal argument must have an attribute of the same
	// XML name on the node, and the values are passed as Strings in the collection's order.
	final Collection argNames = metaData.getConstructorArgNames();
	String[] argValues = null;
	if ((argNames == null) || (argNames.size() == 0)) {
	    argValues = null;
	} else {
	    argValues = new String[argNames.size()];
	}
	int argIdx = 0;
	Iterator formalArgsIter = argNames.iterator();
	while (formalArgsIter.hasNext()) {
	    final Attribute formalArgAttribute = (Attribute) formalArgsIter.next();
	    final String formalArg = formalArgAttribute.getXmlName();

	    Node actualArgNode = inNode.getAttributes().getNamedItem(formalArg);
	    if (actualArgNode == null) {
		final String err = new StringBuilder().append(":formal argument ")
		    .append(formalArg).append(" has no matching actual ").
		    append("argument value for class ").append(metaData.getSubjectName()).toString();
		MonkException ofe = new MonkException(err);
		ofe.setClassMetaData(metaData);
		ofe.setErrantNode(inNode);
		log.log(Level.SEVERE,err);
		throw ofe;
	    }
	    final String actualArg = actualArgNode.getNodeValue();
	    argValues[argIdx++] = actualArg;
	} // ..while more formal arguments
	final Method ctor = metaData.getFactoryMethod();
	// A constructor builder needs no factory method; any other builder must supply one.
	if ((ctor == null) && !metaData.getBuilder().isCtor()) {
	    final String err = ":no factory method specified for " 
		+ metaData.getSubjectName() 
		+ "AND isCtor is false, therefore there is no way to construct an instance from "
		+ metaData.getXmlName();
	    log.log(Level.SEVERE,err);
	    MonkConfigurationException ofe = new MonkConfigurationException(err);
	    ofe.setClassMetaData(metaData);
	    ofe.setErrantNode(inNode);
	    throw ofe;
	}
	
	// ok, I've got an argument name value array and a Constructor
	// touch points for finagling with some exception handling...
	try {
	    final Object target = metaData.getFactoryMethodTarget();
	    if (target == null) {
		final String err = ":null target in " + metaData.getXmlName();
		log.log(Level.SEVERE,err);
		MonkConfigurationException ofe = new MonkConfigurationException(err);
		ofe.setClassMetaData(metaData);
		ofe.setErrantNode(inNode);
		throw ofe;
	    }
	    if (metaData.getBuilder().isCtor()) {
		final Class targetClass = (Class) target;
		Constructor constructor = targetClass.getConstructor(metaData.getBuilder().getFormalArgumentClasses());

		// Every argument here is a String, so the constructor's parameters must accept String.
		return constructor.newInstance((Object[]) argValues);
	    }
	    // An abstract factory method is invoked with a null receiver, so it must be static.
	    if (metaData.getBuilder().getAbstractFactoryClass()) {
		final Object newInstance = ctor.invoke(null,(Object[]) argValues);
		return newInstance;
	    }
	    final Object newInstance = ctor.invoke(target,(Object[]) argValues);
	    return newInstance;
	    
	} catch (IllegalAccessException IAE) {
	    final String err = ":IllegalAccessException:" + IAE;
	    log.log(Level.SEVERE,err);
	    MonkException ofe = new MonkException(err,IAE);
	    ofe.setClassMetaData(metaData);
	    ofe.setErrantNode(inNode);
	    throw ofe;
	} catch (InvocationTargetException ITE) {
	    // When the called code threw, only its text goes into the MonkException; the original is
	    // attached to the log record.
	    final Throwable orig = ITE.getTargetException();
	    final String err = ":InvocationTargetException:" + ITE +":(original:" + orig + ")";
	    log.log(Level.SEVERE,err);
	    if (orig != null) {
		log.log(Level.SEVERE,err,orig);
		MonkException ofe = new MonkException(err);
		ofe.setClassMetaData(metaData);
		ofe.setErrantNode(inNode);
		throw ofe;
	    }
	    log.log(Level.SEVERE,err,ITE);
	    MonkException ofe = new MonkException(err,ITE);
	    ofe.setClassMetaData(metaData);
	    ofe.setErrantNode(inNode);
	    throw ofe;
	} catch (InstantiationException IE) {
	    final String err = ":InstantiationException:" + IE;
	    log.log(Level.SEVERE,err,IE);
	    MonkException ofe = new MonkException(err,IE);
	    ofe.setClassMetaData(metaData);
	    ofe.setErrantNode(inNode);
	    throw ofe;

	} catch (NoSuchMethodException NSME) {
	    final String err = ":NoSuchMethodException:" + NSME;
	    log.log(Level.SEVERE,err,NSME);
	    MonkConfigurationException ofe = new MonkConfigurationException(err,NSME);
	    ofe.setClassMetaData(metaData);
	    ofe.setErrantNode(inNode);
	    throw ofe;
	} // ..catch

    } // ..createInstance(Node,ClassMetaData)


    
    private Object createInstance(Node inNode,
				  ClassMetaData metaData, Stack contextStack) throws MonkException {
	// The elements are Attribute objects, not names. With no formal arguments argValues stays
	// null, which reflection accepts as an empty argument list.
	final Collection argNames = metaData.getConstructorArgNames();
	Object[] argValues = null;
	if ((argNames == null) || (argNames.size() == 0)) {
	    argValues = null;
	} else {
	    argValues = new Object[argNames.size()];
	}
	int argIdx = 0;
	Iterator formalArgsIter = argNames.iterator();
	while (formalArgsIter.hasNext()) {
	    final Attribute formalArgAttribute = (Attribute) formalArgsIter.next();
	    final boolean isLiteral = formalArgAttribute.isLiteral();
	    final String formalArg = formalArgAttribute.getXmlName();

	    Object actualArg = null;
	    // Literal arguments take the value fixed in the blueprints and ignore the XML. argValues
	    // keeps the order of getConstructorArgNames, which must match the parameter order of the
	    // constructor or factory method.
	    if (isLiteral) {
		argValues[argIdx++] = formalArgAttribute.getLiteral();
		continue;
	    }

	    if (formalArg.startsWith("../")) { // performed relative to our context...
		actualArg = resolveParentReference(formalArg,contextStack);
	    } else {
		// getTextContent joins the text of all descendants, so <name>Ann <b>Lee</b></name> gives
		// "Ann Lee".
		if (formalArg.equals("[node]")) { // a magic string that directs the factory
		    // to use the node's value as the "argument".
		    actualArg = inNode.getTextContent();
		}
		else {
		    Node actualArgNode = inNode.getAttributes().getNamedItem(formalArg);
		    if ((actualArgNode == null) && formalArgAttribute.isMandatory()) {
			final String err = new StringBuilder().append("mandatory formal argument ")
			.append(formalArg).append(" has no matching actual ").
			append("argument value for class ").append(metaData.getSubjectName()).toString();
			MonkException ofe = new MonkException(err);
			ofe.setClassMetaData(metaData);
			ofe.setErrantNode(inNode);
			log.log(Level.SEVERE,err);
			throw ofe;
		    }
		    // An absent optional attribute becomes a null argument. A primitive parameter cannot
		    // take it; reflection then throws IllegalArgumentException, which passes through
		    // unwrapped.
		    if ((actualArgNode == null) && !formalArgAttribute.isMandatory()) {
			actualArg = null;
		    } else {
			actualArg = actualArgNode.getNodeValue();
		    } // ..else
		} // ..else attribute case
	    } // ..else

	    argValues[argIdx++] = actualArg;
	} // ..while more formal arguments
	final Method ctor = metaData.getBuilder().getFactoryMethod(contextStack);
	// A constructor builder needs no factory method; any other builder must supply one. Both the
	// method and the target come from the builder given the current context stack.
	if ((ctor == null) && !metaData.getBuilder().isCtor()) {
	    final String err = ":no factory method specified for " 
		+ metaData.getSubjectName() 
		+ "AND isCtor is false, therefore there is no way to construct an instance from "
		+ metaData.getXmlName();
	    log.log(Level.SEVERE,err);
	    MonkConfigurationException ofe = 
		new MonkConfigurationException(err);
	    ofe.setClassMetaData(metaData);
	    ofe.setErrantNode(inNode);
	    throw ofe;
	}
	
	// ok, I've got an argument name value array and a Constructor
	// touch points for finagling with some exception handling...
	Object newInstance = null;
	try {
	    final Object target = metaData.getBuilder().getTarget(contextStack);
	    if (target == null) {
		final String err = ":null target in " + metaData.getXmlName();
		log.log(Level.SEVERE,err);
		MonkConfigurationException ofe = new MonkConfigurationException(err);
		ofe.setClassMetaData(metaData);
		ofe.setErrantNode(inNode);
		throw ofe;
	    }
	    // For a constructor builder the target is the Class to instantiate. Its constructor is
	    // matched by the builder's formal argument classes, which must line up with argValues one
	    // for one.
	    if (metaData.getBuilder().isCtor()) {
		final Class targetClass = (Class) target;
		Constructor constructor = targetClass.getConstructor(metaData.getBuilder().getFormalArgumentClasses());

		return constructor.newInstance(argValues);
	    }
	    // An abstract factory method is invoked with a null receiver, so it must be static, and
	    // the target is not used.
	    if (metaData.getBuilder().getAbstractFactoryClass()) {
		newInstance = ctor.invoke(null,argValues);
		return newInstance;
	    }
	    newInstance = ctor.invoke(target,argValues);

	    return newInstance;
	    
	} catch (IllegalAccessException IAE) {
	    final String err = ":IllegalAccessException:" + IAE;
	    log.log(Level.SEVERE,err);
	    MonkException ofe = new MonkException(err,IAE);
	    ofe.setClassMetaData(metaData);
	    ofe.setErrantNode(inNode);
	    throw ofe;
	} catch (InvocationTargetException ITE) {
	    final Throwable orig = ITE.getTargetException();
	    final String err = ":InvocationTargetException:" + ITE +":(original:" + orig + ")";
	    log.log(Level.SEVERE,err);
	    // When the called code threw, only its text goes into the MonkException; the original is
	    // attached to the log record.
	    if (orig != null) {
		log.log(Level.SEVERE,err,orig);
		MonkException ofe = new MonkException(err);
		ofe.setClassMetaData(metaData);
		ofe.setErrantNode(inNode);
		throw ofe;
	    }
	    log.log(Level.SEVERE,err,ITE);
	    MonkException ofe = new MonkException(err,ITE);
	    ofe.setClassMetaData(metaData);
	    ofe.setErrantNode(inNode);
	    throw ofe;
	} catch (InstantiationException IE) {
	    final String err = ":InstantiationException:" + IE;
	    log.log(Level.SEVERE,err,IE);
	    MonkException ofe = new MonkException(err,IE);
	    ofe.setClassMetaData(metaData);
	    ofe.setErrantNode(inNode);
	    throw ofe;

	} catch (NoSuchMethodException NSME) {
	    final String err = ":NoSuchMethodException:" + NSME;
	    log.log(Level.SEVERE,err,NSME);
	    MonkConfigurationException ofe = new MonkConfigurationException(err,NSME);
	    ofe.setClassMetaData(metaData);
	    ofe.setErrantNode(inNode);
	    throw ofe;
	} // ..catch

    } // ..createInstance(Node,ClassMetaData,Stack)

    
    /**
     * Resolves a formal argument such as "../../getName". Each ".." pops one object off the
     * context stack. The last token is then used as given, with no "get" prefix added, to call a
     * public no-argument method on the object reached. With a stack of [root, order] and order on
     * top, "../getId" calls order.getId() and "../../getId" calls root.getId(). A name that ends
     * in ".." returns the reached object itself. Tokens between the ".." steps and the last one
     * are not used.
     */
    private Object resolveParentReference(String formalArgName, Stack contextStack) throws MonkException {
	Vector cache =  new Vector(contextStack.size());
	StringTokenizer lex = new StringTokenizer(formalArgName,"/");
	Object context = null;
	String currToken = null;
	while (lex.hasMoreTokens()) {
	    currToken = lex.nextToken();
	    if (currToken.equals("..")) {
		// each ".." steps one level up the context Stack
		if (!contextStack.isEmpty()) {
		    context = contextStack.pop();
		    cache.add(context);
		}
	    }
	}
	if (context == null) {
	    final String err = "formal argument referred to a context (via ../) "
		+ "that does not exist";
	    log.log(Level.SEVERE,err);
	    throw new MonkException(err);
	}
	Method formalArgGetter = null;
	String baseArgName = currToken;
	try {
	    if ("..".equals(baseArgName)) { // asking for the context
		return context;
	    }
	    // A failed lookup or call is only logged. The argument then becomes null rather than an
	    // error.
	    formalArgGetter = context.getClass().getMethod(baseArgName,(Class[]) null);
	    Object actualArg = formalArgGetter.invoke(context,(Object[]) null);
	    return actualArg;
	} catch (SecurityException ex) {
	    final String err = "SecurityException when accessing formal arg " + formalArgName;
	    log.log(Level.SEVERE,err,ex);
	} catch (NoSuchMethodException ex) {
	    final String err = "NoSuchMethodException when accessing formal arg " + formalArgName;
	    log.log(Level.SEVERE,err,ex);	    
	} catch (IllegalAccessException ex) {
	    final String err = "IllegalAccessException when accessing formal arg " + formalArgName;
	    log.log(Level.SEVERE,err,ex);	    
	} catch (InvocationTargetException ex) {
	    final String err = "InvocationTargetException(" + ex.getCause().getClass().getName()
		+ ") when accessing formal arg " + formalArgName;
	    Throwable cause = ex.getCause();
	    log.log(Level.SEVERE,err,cause);
	} finally {
	    // restore the context stack
	    for (int cacheIdx = cache.size() - 1; cacheIdx >= 0; cacheIdx--) {
		// The cache is pushed back from its last entry, which restores the original order. This
		// finally block runs on every path after a pop, including the early return of the context
		// itself, so the stack leaves this method as it came in.
		contextStack.push(cache.elementAt(cacheIdx));
	    }
	}

	// reached only when the getter lookup or invocation failed
	return null;
    }

    
    /**
       create assumes that the underlying object graph is self-referential
       (i.e., it is a completely populated domain).  create iterates on/over
       the inNode's children to set values in inNode's corresponding POJO. 
	   
       create MAY return null.  This typically happens when no corresponding
       Java class can be found for an XML node.  This is a critical point
       of possible failure that is frequently resolved through proper specification
       in the blueprints AND in Monk.props.

     */
    public Object create(Node inNode, Map blueprints, Stack contextStack) throws MonkException {
    
	if (inNode == null) {
	    log.log(Level.SEVERE,":null Node");
	    return null;
	}
	if (blueprints == null) {
	    final String err = "null blueprints, proceeding with caution";
	    log.log(Level.SEVERE,err) ;
	}
	if ((blueprints != null) && (blueprints.size() == 0)) {
	    log.log(Level.SEVERE,":empty blueprints, proceeding with caution");
	}

	if (!configLoaded) {
	    loadConfiguration();
	}

	ClassMetaData metaData = (ClassMetaData) 
	    blueprints.get(inNode.getNodeName());

	if (metaData == null) {
	    log.info(":no metaData for node " + inNode.getNodeName());
	}

	final Class correspondingClass = findBestClass(inNode,blueprints);

	if (correspondingClass == null) {
	    return null;
	}
	// findBestClass(Node, Map) returns non-null only when the blueprints hold metadata for this
	// node name, so metaData is non-null from here on.
	final Object newNode = createInstance(inNode,metaData,contextStack);
	if (newNode == null) {
	    log.log(Level.SEVERE,
		    ":createInstance(Node,metadata) returned null for node "
		    + inNode.getNodeName());
	    
	}

	final NamedNodeMap nnm = inNode.getAttributes();
	Builder builder = metaData.getBuilder();


	// Remaining attributes go to setAttribute as String values with the node's own metadata, so a
	// blueprint setter can take over when no setX matches. correspondingClass is the blueprint's
	// subject class, which may differ from the class of an object made by a factory.
	for (int attrIdx = 0; attrIdx < nnm.getLength(); attrIdx++) {
	    
	    final Node currAttr = nnm.item(attrIdx);
	    final String currAttrName = currAttr.getNodeName();
	    if (currAttrName.equals("meta-name") 
		|| builder.isFormalArgument(currAttrName)) {
		// formalArguments apparently are
		// exempted from becoming GETTER__inValues...
		continue;
	    }
	    
	    Object currValue = null;
	    
	    currValue = currAttr.getNodeValue();
	    
	    ClassMetaData attributeMetaData = (ClassMetaData) blueprints.get(currAttr.getNodeName());
	    setAttribute(correspondingClass,newNode,
			 currAttr.getNodeName(),currValue,
			 // metaData is for the newNode, whereas attributeMetaData
			 // is for the attributes that might go into the newNode
			 metaData, contextStack);
	} // ..for attrIdx
	
	return newNode;
    } // ..create(Node,Map,Stack)
	
    /**
       Sets the named attribute of inObject to inValue, trying a matching
       setter, then the setter named in the metadata, then a bean property
       writer fed through a String constructor, and finally an add method.
     */
    private void setAttribute(Class inClass, Object inObject,
			      String inAttributeName, Object inValue,
			      ClassMetaData inMetaData) throws MonkException {
    
	try {
	    // Strings are immutable, so a String target receives nothing and the call returns without
	    // effect.
	    if (inClass.equals(String.class)
		&& (inValue instanceof String)) {
		final String s = (String) inObject;
		String.copyValueOf(((String) inValue).toCharArray());
		return;
	    }

	    // try using quick and dirty method
	    final String setFromStringName = 
		"set" + inAttributeName.substring(0,1).toUpperCase() +
		javaName(inAttributeName).substring(1);

	    // For "line-item" the setter name is "set" + "L" + "ineItem" = "setLineItem". The first
	    // letter is upper-cased from the raw name; the rest comes from javaName.
	    try {
		final Method[] allOfThem = inClass.getMethods();
		for (int methIdx = 0; methIdx < allOfThem.length; methIdx++) {
		    final Method currMeth = allOfThem[methIdx];
		    // The first public setX whose one parameter accepts the value's runtime class wins.
		    // getMethods returns methods in no set order, so among overloads that all accept the
		    // value the choice is not fixed. A setter taking exactly the value's class always
		    // passes this test, so the getMethod call below only ends by throwing
		    // NoSuchMethodException into the other routes.
		    if (currMeth.getName().equals(setFromStringName)) {
			final Class[] currMethArgs = currMeth.getParameterTypes();
			if ((currMethArgs != null) && (currMethArgs.length == 1) 
			    && currMethArgs[0].isAssignableFrom(inValue.getClass())) {
			    currMeth.invoke(inObject,inValue);
			    return;
			} 
		    } // ..if name matches
		} // ..for methIdx
		// no assignable setter found, look for one taking
		// exactly the value's class
	
		final Method setFromStringMethod = inClass.getMethod(setFromStringName,inValue.getClass());
		
		setFromStringMethod.invoke(inObject,inValue);
		return;
	    } catch (NoSuchMethodException noStringSetter) {   
		// javaName gives the bean property name, e.g. "max-size" becomes "maxSize". Introspector
		// keeps a property name whose first two letters are capitals as it is, e.g. "URL", while
		// javaName lower-cases the first letter to "uRL", so such properties are never matched
		// below.
		final String javaAttributeName = javaName(inAttributeName);
		// first see if there is a setter specified
		// in the metaData...
				    
		if (inMetaData != null) { 
		    // Blueprint route: the setter is found by the name and Java class given in the
		    // metadata, and the value is passed unchanged. The value must therefore already be an
		    // instance of that class.
		    final Attribute attribute = inMetaData.getAttribute(inAttributeName);
		    if (attribute != null) { // we have some information... et's try and use it, 
			final String setterName = attribute.getSetterName();
			final String setteeClassName = attribute.getJavaClassName();
			Class setteeClass = null;
			try {
			    setteeClass = Class.forName(setteeClassName);
			} catch (ClassNotFoundException CNFE) {
			    final String err = ":cannot find class " + setteeClassName;
			    log.log(Level.SEVERE,err);
			    throw new MonkException(err);
			}
			if (setterName != null) {
			    // A NoSuchMethodException raised here falls outside the inner handler. It skips
			    // the bean and add routes and ends in the outer handler, which only logs.
			    final Method writer = inClass.getMethod(setterName, // the setter
								    setteeClass); // arg to that setter
			    writer.invoke(inObject,inValue);
			    return;
			} // ..if setterName != null
		    } // ..if attribute != null
		} // ..if inMetaData != null
		// next try the bean property descriptors
		final BeanInfo theScoop = Introspector.getBeanInfo(inClass);
		final PropertyDescriptor[] descriptors = theScoop.getPropertyDescriptors();
		if ((descriptors != null) && (descriptors.length > 0)) {
		    for (int descIdx = 0; descIdx < descriptors.length; descIdx++) {
			final PropertyDescriptor currDescriptor = descriptors[descIdx];
			// a read-only property (such as class) has no write method and is passed over
			if (currDescriptor.getName().equals(javaAttributeName) && (currDescriptor.getWriteMethod() != null)) {
			    final Method writer = currDescriptor.getWriteMethod();
			    final Class[] writerArgs = writer.getParameterTypes();
			    if ((writerArgs != null) && (writerArgs.length == 1)) {
				// a primitive is made through its wrapper class, which reflection unwraps
				Class setterArgClass = MethodType.methodType(writerArgs[0]).wrap().returnType();
				// A type with no public String constructor, such as a char property through
				// Character, throws NoSuchMethodException here. The outer handler only logs it, so
				// the attribute stays unset and add is not tried.
				Constructor fromString = setterArgClass.getConstructor(String.class); // and if it takes an object argument?
				if (fromString != null) {
				    Object setterArgObj = null;
				    try {
				    // Only a String value can feed the String constructor; any other value fails
				    // here with IllegalArgumentException and becomes a MonkException. For an int
				    // property and value "42", an Integer is made and reflection unboxes it for
				    // the setter.
				    setterArgObj = fromString.newInstance(inValue);
				    } catch (InvocationTargetException ex) { 
					final String err = "InvocationTargetException when calling " +
					    setterArgClass.getName() + ".ctor(String)";
					final Throwable cause = ex.getCause();
					log.log(Level.SEVERE,err, cause);
					throw new MonkException(err,ex);				
				    } catch (IllegalArgumentException ex) {
					final String err = "IllegalArgumentException when calling " +
					    setterArgClass.getName() + ".ctor(String)";
					log.log(Level.SEVERE,err,ex);
					throw new MonkException(err,ex);				
				    } catch (IllegalAccessException ex) {
					final String err = "IllegalAccessException when calling " +
					    setterArgClass.getName() + ".ctor(String)";
					log.log(Level.SEVERE,err,ex);
					throw new MonkException(err,ex);
				    } catch (InstantiationException ex) {
					final String err = "InstantiationException when calling " +
					    setterArgClass.getName() + ".ctor(String)";
					log.log(Level.SEVERE,err,ex);
					throw new MonkException(err,ex);
				    }
				    writer.invoke(inObject,setterArgObj);
				    return;
				} // ..if Constructor found
			    } // ..if single arg method
			} // ..if found a write method for the attribute
		    } // ..for descIdx 
		} // ..if descriptors exist
		// attempt to find/use an add method...
		Method adder = null;
		try {
		    // Last resort: a public add(Object), as on collections, receives the value whatever
		    // the attribute name. Every failure here, including an exception thrown by add itself,
		    // is swallowed and the attribute is left unset.
		    adder = inClass.getMethod("add",Object.class);
		    adder.invoke(inObject,inValue);
		} catch (Throwable t) {
		    log.finest("no method found to set attribute \"" + inAttributeName 
				+ "\" in class " + inClass.getName() + ", attribute will no be set.");
		}
		return;
	    } 
	} catch (IntrospectionException IE) {
	    final String err = ":IntrospectionException:" + IE;
	    log.log(Level.SEVERE,err,IE);
	    MonkException ofe = new MonkException(err,IE);
	    ofe.setErrantAttributeName(inAttributeName);
	    ofe.setErrantClassName(inClass.getName());
	    throw ofe;
	} catch (InvocationTargetException ITE) {
	    // The MonkException keeps the InvocationTargetException as cause, while the log record
	    // carries the setter's own exception.
	    Throwable orig = ITE.getCause();
	    if (orig == null) {
		orig = ITE;
	    }
	    final String err = ":InvocationTargetException:" + orig;
	    log.log(Level.SEVERE,err,orig);
	    MonkException ofe = new MonkException(err,ITE);
	    ofe.setErrantAttributeName(inAttributeName);
	    ofe.setErrantClassName(inClass.getName());
	    throw ofe;
	} catch (IllegalAccessException IAE) {
	    final String err = ":IllegalAccessException:" + IAE;
	    log.log(Level.SEVERE,err,IAE);
	    MonkException ofe = new MonkException(err,IAE);
	    ofe.setErrantAttributeName(inAttributeName);
	    ofe.setErrantClassName(inClass.getName());
	    throw ofe;
	} catch (NoSuchMethodException NSME) {
	    // Only a missing method from the blueprint or bean routes lands here. It is logged, and
	    // processing goes on with the attribute unset.
	    final String err = "no setter for attribute.  attribute name = " + inAttributeName + ", objectValue = " + inValue;
	    log.log(Level.FINEST,err);
	}
    } // ..setAttribute(Class,Object,String,Object,ClassMetaData)

    private void setAttribute(Class inClass, Object inObject,
			      String inAttributeName, Object inValue,
			      ClassMetaData inMetaData,
			      Stack contextStack) throws MonkException {
	
	try {
	    if (inClass.equals(String.class)
		&& (inValue instanceof String)) {
		final String s = (String) inObject;
		String.copyValueOf(((String) inValue).toCharArray());
		return;
	    }

	    // try using quick and dirty method
	    final String setFromStringName = 
		"set" + inAttributeName.substring(0,1).toUpperCase() +
		javaName(inAttributeName).substring(1);

	    try {
		// This scan and the bean lookup below use the runtime class of inObject. The exact-type
		// lookup, the blueprint setter and add are looked up on inClass.
		final Method[] allOfThem = inObject.getClass().getMethods();
		for (int methIdx = 0; methIdx < allOfThem.length; methIdx++) {
		    final Method currMeth = allOfThem[methIdx];
		    if (currMeth.getName().equals(setFromStringName)) {
			final Class[] currMethArgs = currMeth.getParameterTypes();
			if ((currMethArgs != null) && (currMethArgs.length == 1) 
			    && currMethArgs[0].isAssignableFrom(inValue.getClass())) {
			    currMeth.invoke(inObject,inValue);
			    return;
			} 
		    } // ..if name matches
		} // ..for methIdx
		// no assignable setter found, look for one taking
		// exactly the value's class
	
		final Method setFromStringMethod = inClass.getMethod(setFromStringName,inValue.getClass());
		
		setFromStringMethod.invoke(inObject,inValue);
		return;
	    } catch (NoSuchMethodException noStringSetter) {   
		final String javaAttributeName = javaName(inAttributeName);
		// first see if there is a setter specified
		// in the metaData...
				    
		if (inMetaData != null) { 
		    final Attribute attribute = inMetaData.getAttribute(inAttributeName);
		    if (attribute != null) { // we have some information... et's try and use it, 
			final String setterName = attribute.getSetterName();
			// the value is wrapped in a new instance of the class
			// named by attribute.getJavaClassName()
			final String setteeClassName = attribute.getJavaClassName();
			Class setteeClass = null;
			try {
			    setteeClass = Class.forName(setteeClassName);
			} catch (ClassNotFoundException CNFE) {
			    final String err = ":cannot find class " + setteeClassName;
			    log.log(Level.SEVERE,err);
			    throw new MonkException(err);
			}
			if (setterName != null) {
			    final Method writer = inClass.getMethod(setterName, // the setter
								    setteeClass); // arg to that setter
			    // The value is wrapped through a constructor of the blueprint class that takes
			    // exactly the value's class. With class java.lang.Integer and value "42" this
			    // calls new Integer("42") and passes the Integer to the setter. A missing
			    // constructor, like a missing setter, skips the remaining routes and is only
			    // logged by the outer handler.
			    final Constructor ctor = setteeClass.getConstructor(inValue.getClass());
			    if (ctor != null) {
				try {
				    final Object newValue = ctor.newInstance(inValue);
				    writer.invoke(inObject,newValue);

				} catch (InstantiationException ie) {
				    log.log(Level.SEVERE,
					    "Cannot instantiate via constructor: " + ctor.toString(), ie);
				    throw new MonkException("Cannot instantiate via constructor.");
				} // end try
			    } // end if
			    return;
			} // ..if setterName != null
		    } // ..if attribute != null
		} // ..if inMetaData != null
		// next try the bean property descriptors
		final BeanInfo theScoop = Introspector.getBeanInfo(inObject.getClass());
		final PropertyDescriptor[] descriptors = theScoop.getPropertyDescriptors();
		if ((descriptors != null) && (descriptors.length > 0)) {
		    for (int descIdx = 0; descIdx < descriptors.length; descIdx++) {
			final PropertyDescriptor currDescriptor = descriptors[descIdx];
			// a read-only property (such as class) has no write method and is passed over
			if (currDescriptor.getName().equals(javaAttributeName) && (currDescriptor.getWriteMethod() != null)) {
			    final Method writer = currDescriptor.getWriteMethod();
			    final Class[] writerArgs = writer.getParameterTypes();
			    if ((writerArgs != null) && (writerArgs.length == 1)) {
				// a primitive is made through its wrapper class, which reflection unwraps
				Class setterArgClass = MethodType.methodType(writerArgs[0]).wrap().returnType();
				Constructor fromString = setterArgClass.getConstructor(String.class); // and if it takes an object argument?
				if (fromString != null) {
				    Object setterArgObj = null;
				    try {
				    setterArgObj = fromString.newInstance(inValue);
				    } catch (InvocationTargetException ex) { 
					final String err = "InvocationTargetException when calling " +
					    setterArgClass.getName() + ".ctor(String)";
					final Throwable cause = ex.getCause();
					log.log(Level.SEVERE,err, cause);
					throw new MonkException(err,ex);				
				    } catch (IllegalArgumentException ex) {
					final String err = "IllegalArgumentException when calling " +
					    setterArgClass.getName() + ".ctor(String)";
					log.log(Level.SEVERE,err,ex);
					throw new MonkException(err,ex);				
				    } catch (IllegalAccessException ex) {
					final String err = "IllegalAccessException when calling " +
					    setterArgClass.getName() + ".ctor(String)";
					log.log(Level.SEVERE,err,ex);
					throw new MonkException(err,ex);
				    } catch (InstantiationException ex) {
					final String err = "InstantiationException when calling " +
					    setterArgClass.getName() + ".ctor(String)";
					log.log(Level.SEVERE,err,ex);
					throw new MonkException(err,ex);
				    }
				    writer.invoke(inObject,setterArgObj);
				    return;
				} // ..if Constructor found
			    } // ..if single arg method
			} // ..if found a write method for the attribute
		    } // ..for descIdx 
		} // ..if descriptors exist
		// attempt to find/use an add method...
		Method adder = null;
		try {
		    // Same last resort as the five-argument form, without the log entry.
		    adder = inClass.getMethod("add",Object.class);
		    adder.invoke(inObject,inValue);
		} catch (Throwable t) {
		    // no add method, the attribute is silently left unset
		}
		return;
	    } 
	} catch (IntrospectionException IE) {
	    final String err = ":IntrospectionException:" + IE;
	    log.log(Level.SEVERE,err,IE);
	    MonkException ofe = new MonkException(err,IE);
	    ofe.setErrantAttributeName(inAttributeName);
	    ofe.setErrantClassName(inClass.getName());
	    throw ofe;
	} catch (InvocationTargetException ITE) {
	    Throwable orig = ITE.getCause();
	    if (orig == null) {
		orig = ITE;
	    }
	    final String err = ":InvocationTargetException:" + orig;
	    log.log(Level.SEVERE,err,orig);
	    MonkException ofe = new MonkException(err,ITE);
	    ofe.setErrantAttributeName(inAttributeName);
	    ofe.setErrantClassName(inClass.getName());
	    throw ofe;
	} catch (IllegalAccessException IAE) {
	    final String err = ":IllegalAccessException:" + IAE;
	    log.log(Level.SEVERE,err,IAE);
	    MonkException ofe = new MonkException(err,IAE);
	    ofe.setErrantAttributeName(inAttributeName);
	    ofe.setErrantClassName(inClass.getName());
	    throw ofe;
	} catch (NoSuchMethodException NSME) {
	    // Same as the five-argument form, but logged at WARNING.
	    final String err = "no setter for attribute.  attribute name = " + inAttributeName + ", objectValue = " + inValue;
	    log.log(Level.WARNING,err,NSME);
	}
    } // ..setAttribute(Class,Object,String,Object,ClassMetaData,Stack)

    // a factory whose parsers do not resolve external entities
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
	// The factory is left non-namespace-aware, so node names keep any prefix, and blueprint and
	// classMap keys must include it.
	final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	try {
	    // Features set on the factory apply to builders made from it afterwards. With these off,
	    // external entities are not included in the parsed document.
	    factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
	} catch (ParserConfigurationException unsupported) {
	    // the parser does not know these features, keep its defaults
	}
	return factory;
    } // ..newDocumentBuilderFactory()
    
    /**
       name is the file name (with path, if necessary) to look for
       on the filesystem
       <p>

       Returns an object (usually a graph of objects) representing
       the root of the document 
       <p>

       Throws a MonkException rather than a checked Exception.

    */
    public Object create(String inFileName) throws MonkException {
	FileInputStream fis = null;
	
	try {
	    // The file is closed in the finally below, after the objects are built. The
	    // ParserConfigurationException path closes it itself because it leaves before that try.
	    fis = new FileInputStream(inFileName);
	} catch (FileNotFoundException ex) {
	    final String err = "Unable to locate a file named '"
		+ inFileName + "'";
	    log.log(Level.SEVERE,err,ex);
	    throw new MonkException(err,ex);
	}

	final DocumentBuilderFactory docBuilderFactory = 
	    newDocumentBuilderFactory();
	DocumentBuilder docBuilder = null;

	Document doc = null;
	try {
	    docBuilder = docBuilderFactory.newDocumentBuilder();
	}    
	catch (ParserConfigurationException pce) {
	    final String err = "Parser configuration exception when "
		+ "creating a DocumentBuilderFactory";
	    log.log(Level.SEVERE,err,pce);
	    if (fis != null) {
		try { 
		    fis.close(); 
		} catch (Throwable eatIt) {
		}
	    } // ..if fis != null
	    throw new MonkException(err,pce);
	}

	try {
	    doc = docBuilder.parse(fis);
	    // MonkExceptions from building the objects pass through unwrapped; only parse failures are
	    // wrapped here.
	    return create(doc);
	} catch (IOException ex) {
	    final String err = "IOException when parsing file named "
		+ inFileName;
	    log.log(Level.SEVERE,err,ex);
	    throw new MonkException(err,ex);
	} catch (SAXException ex) {
	    final String err = "SAXException when parsing file named "
		+ inFileName;
	    log.log(Level.SEVERE,err,ex);
	    throw new MonkException(err,ex);
	} finally {
	    if (null != fis) {
		try {
		    fis.close();
		} catch (Throwable eatIt) {}
	    } // ..not null
	} // ..finally

    } // ..create(String)


    /**
       create(InputStream) interprets the XML event stream
       contained in the inputStream and maps that XML document
       to application domain (POJO) objects.
       <p>

       Throws a MonkException rather than a checked Exception.
       <p>

       The create(InputStream) method is suitable, for instance, to
       create POJOs from the InputStream resulting from fetching an HTTP URL.
       <p>
       
    */
    public Object create(InputStream fis) throws MonkException {
	if (fis == null) {
	    final String err = "Cannot process a null InputStream";
	    log.log(Level.SEVERE,err);
	    throw new MonkException(err);
	}

	final DocumentBuilderFactory docBuilderFactory = 
	    newDocumentBuilderFactory();
	DocumentBuilder docBuilder = null;

	Document doc = null;
	try {
	    docBuilder = docBuilderFactory.newDocumentBuilder();
	}    
	catch (ParserConfigurationException pce) {
	    final String err = "Parser configuration exception when "
		+ "creating a DocumentBuilderFactory";
	    log.log(Level.SEVERE,err,pce);
	    throw new MonkException(err,pce);
	}

	try {
	    // This method does not close the stream itself; it stays the caller's.
	    doc = docBuilder.parse(fis);
	} catch (IOException ex) {
	    final String err = "IOException when parsing input stream's contents";
	    log.log(Level.SEVERE,err,ex);
	    throw new MonkException(err,ex);
	} catch (SAXException ex) {
	    final String err = "SAXException when parsing input stream's contents";
	    log.log(Level.SEVERE,err,ex);
	    throw new MonkException(err,ex);
	}
	
	// ok, the document's all parse, let's
	// use the single document version of create
	return create(doc);
    } // ..create(InputStream)

    private Object processNode(Node inNode, Map blueprints, Stack contextStack) throws MonkException {
	if (inNode == null) {
	    log.info(":inNode is null, ergo returning null");
	    return null;
	}
  	// The object is pushed only after it is created. So while this node's constructor arguments
  	// are resolved, the top of the stack is its parent's object, and one ".." reaches the parent.
  	Object answer = create(inNode,blueprints,contextStack);
	if (answer == null) {
	    log.info(":answer is null, ergo returning null");
	    return answer;
	}
	// the new object is the context for its children
	contextStack.push(answer);

	final ClassMetaData nodeMetaData = 
	    (ClassMetaData) blueprints.get(inNode.getNodeName());

	final NodeList kids = inNode.getChildNodes();
	for (int kidIdx = 0; kidIdx < kids.getLength(); kidIdx++) {
	    final Node currKid = kids.item(kidIdx);
	    final int currKidType = currKid.getNodeType();
	    // Text and CDATA children never become objects; an element's text reaches the model only
	    // through a "[node]" argument. Comment children pass on but come back null and are
	    // skipped.
	    if (    (currKidType != Node.TEXT_NODE) && 
		    (currKidType != Node.CDATA_SECTION_NODE ) ) {
		Object appDomainManifestation = 
		    processNode(kids.item(kidIdx),blueprints,contextStack);
		if (appDomainManifestation != null) {
		    // A child's object is handed to its parent under the child's element name. For
		    // example, <order><line-item/></order> looks for setLineItem on the order, then tries
		    // the other routes of setAttribute.
		    setAttribute(answer.getClass(),answer,
				 kids.item(kidIdx).getNodeName(),
				 appDomainManifestation,nodeMetaData,contextStack);
		}
	    } // ..if TEXT
	} // ..for kidIdx
	if (!contextStack.isEmpty()) {
	    contextStack.pop();
	}
	return answer;
    } // ..processNode(Node,Map,Stack)
	
    /**
     * inClass needs a public constructor taking one String. Every failure, including one thrown by
     * that constructor, becomes a MonkException.
     */
    private Object constructFromString(String inStringArg, Class inClass) throws MonkException {	
	Constructor ctor = null;
	try {
	    ctor = inClass.getConstructor(String.class);
	    Object answer = null;
	    try {
		answer = ctor.newInstance(inStringArg);
	    } catch (InvocationTargetException ex) {
		final String err = "InvocationTargetException when invoking string ctor on class "
		    + inClass.getName();
		final Throwable cause = ex.getCause();
		log.log(Level.SEVERE,err,cause);
		throw new MonkException(err,ex);
	    } catch (IllegalArgumentException ex) {
		final String err = "IllegalArgumentException when invoking string ctor on class "
		    + inClass.getName();
		log.log(Level.SEVERE,err,ex);
		throw new MonkException(err,ex);
	    } catch (IllegalAccessException ex) {
		final String err = "IllegalAccessException when invoking string ctor on class "
		    + inClass.getName();
		log.log(Level.SEVERE,err,ex);
		throw new MonkException(err,ex);
	    } catch (InstantiationException ex) {
		final String err = "IllegalAccessException when invoking string ctor on class "
		    + inClass.getName();
		log.log(Level.SEVERE,err,ex);
		throw new MonkException(err,ex);
	    }
	    return answer;
	} catch (SecurityException ex) {
	    final String err = "SecurityException when trying to find a String ctor in class "
		+ inClass.getName();
	    log.log(Level.SEVERE,err,ex);
	    throw new MonkException(err,ex);
	} catch (NoSuchMethodException ex) {
	    final String err = "NoSuchMethodException when trying to find a String ctor in class "
		+ inClass.getName();
	    log.log(Level.SEVERE,err,ex);
	    throw new MonkException(err,ex);
	}
    } // ..constructFromString(String,Class)
 
    /**
       create(InputStream,Map) interprets the XML event stream
       contained in the inputStream and maps that XML document
       to application domain (POJO) objects.
       <p>

       Throws a MonkException rather than a checked Exception.
       <p>

       The create(InputStream) method is suitable, for instance, to
       create POJOs from the InputStream resulting from fetching an HTTP URL.
       <p>
       
    */
    public Object create(InputStream inputStream, Map blueprints) throws MonkException {
	if (inputStream == null) {
	    final String err = "Cannot process a null InputStream";
	    log.log(Level.SEVERE,err);
	    throw new MonkException(err);
	}

	final DocumentBuilderFactory docBuilderFactory = 
	    newDocumentBuilderFactory();
	DocumentBuilder docBuilder = null;

	Document doc = null;
	try {
	    docBuilder = docBuilderFactory.newDocumentBuilder();
	}    
	catch (ParserConfigurationException pce) {
	    final String err = "Parser configuration exception when "
		+ "creating a DocumentBuilderFactory";
	    log.log(Level.SEVERE,err,pce);
	    throw new MonkException(err,pce);
	}

	try {
	    doc = docBuilder.parse(inputStream);
	} catch (IOException ex) {
	    final String err = "IOException when parsing input stream's contents";
	    log.log(Level.SEVERE,err,ex);
	    throw new MonkException(err,ex);
	} catch (SAXException ex) {
	    final String err = "SAXException when parsing input stream's contents";
	    log.log(Level.SEVERE,err,ex);
	    throw new MonkException(err,ex);
	}
	
	// ok, the document's all parse, let's
	// use the document-and-blueprints version of create
	return create(doc,blueprints);
    } // ..create(InputStream,Map)

    public String getPropFileName() {
	return propFileName;
    } // ..getPropFileName()


    public void setPropFileName(String aPropFileName) {
	// propFileName is static, so this changes the file read by every Monk that loads its
	// configuration afterwards, not just this one.
	propFileName = aPropFileName;
    } // ..setPropFileName(String)

    public boolean getConfigLoaded() {
	return this.configLoaded;
    } // ..getConfigLoaded()

    public void setConfigLoaded(boolean aConfigLoaded) {
	// Setting false makes the next create call load the file again. Loading puts entries into the
	// existing classMap, overwriting keys it already holds and keeping the rest.
	configLoaded = aConfigLoaded;
    } // ..setConfigLoaded(boolean)

    public Map getClassMap() {
	return this.classMap;
    } // ..getClassMap

    public void setClassMap(Map aClassMap) {
	// findBestClass(Node) reads element names from this map, and a later configuration load adds
	// into the map given here.
	this.classMap = aClassMap;
    } // ..setClassMap()

    public static final Monk createMonk(String inDomainSpecificationFileName) throws MonkException {
	Blueprints blueprints = Blueprints.buildBlueprints(inDomainSpecificationFileName);
	return new Monk(blueprints);
    } // ..createMonk(String)

    private static Blueprints readBlueprints(InputStream blueprintsStream) throws MonkException {
	return null;
    } // ..readBlueprints(InputStream)

    public static final Monk createMonk(Map inBlueprints) throws MonkException {
	// The no-argument Monk loads the properties file first. The given map then replaces its empty
	// domain, wrapped in a new Blueprints.
	Monk answer = new Monk();
	Blueprints bp = new Blueprints();
	bp.setImpl(inBlueprints);
	answer.setDomain(bp);
	return answer;
    } // ..createMonk(Map)

    public static final Monk createMonk() throws MonkException {
	return new Monk(); 
    } // ..createMonk()

    public static final Monk createMonk(Class bootstrapConfigClass) throws MonkException {
	return new Monk(bootstrapConfigClass); 
    } // ..createMonk(Class)

    /**
       Creates a new Monk with its domain specification read in
       from the contents of the inDomainSpecificationStream
       <p>

       Throws a MonkException if trouble is encountered.
       <p>
       
     */
    public static final Monk createMonk(InputStream inDomainSpecificationStream) throws MonkException {
	Blueprints bp = Blueprints.buildBlueprints(inDomainSpecificationStream);
	return new Monk(bp);
    } // ..createMonk(InputSTream)

} // ..Monk
