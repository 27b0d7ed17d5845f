package org.dralevik.chambers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.monk.Blueprints;
import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;

/**
 * Builds EBlueprints from an XML blueprints description
 */
@SuppressWarnings("unchecked")
public class EBlueprints extends Blueprints {

	private static final Logger log = Logger
			.getLogger("org.dralevik.chambers");

	/**
	 * Built once when the class loads; every buildEBlueprints call parses with this shared
	 * instance.
	 */
	private static Monk eBootstrapFactory = null;

	static {
		try {
			log.log(Level.FINEST, "Eblueprints static initializer");
			eBootstrapFactory = Monk
					.createMonk(org.dralevik.chambers.EBlueprints.class);
		} catch (MonkException ofe) {
			String ow = "Unable to create bootstrap Monk";
			log.log(Level.SEVERE, ow, ofe);
			// Thrown as an Error so that a failed bootstrap makes the class unusable rather than
			// leaving a null factory.
			throw new java.lang.Error(ow, ofe);
		}
	}

	/**
	 * Try to close resources.  If something's null or already closed, fuggedaboutit
	 * @param ic - an initial context
	 */
	private static void closeResources(InitialContext ic) {
		if (ic != null) {
			try {
				// Close failures are swallowed so that cleanup never hides the exception being
				// thrown.
				ic.close();
			} catch (Throwable eatIt) {
			}
		}
	}

	/**
	 * Open up the InputStream with the blueprints in it (XML) and build
	 * the EBlueprint. An EBlueprint is basically a library of Ebuilders
	 * that build subject objects
	 * 
	 * @param blueprintsFile
	 *            - the stream containing the blueprints
	 * @return the EBlueprints keyed by XML name
	 * @throws MonkException
	 */
	public final static EBlueprints buildEBlueprints(
			InputStream blueprintsFile) throws MonkException {

		InitialContext ctx = null;
		
		try {
			// The context is opened before parsing and must be closed on every exit; each throw
			// below calls closeResources first.
			ctx = new InitialContext();
		} catch (NamingException ne) {
			String fatal = "Unable to obtain a JNDI InitialContext";
			log.log(Level.SEVERE, fatal, ne);
			throw new MonkException(fatal, ne);
		}

		EBlueprints blueprints = new EBlueprints();

		// Parses the XML into one EClassMetaData per blueprint; the cast inside the loop fails if
		// another type appears.
		Collection blueprintsCollection;
		try {
			blueprintsCollection = (Collection) eBootstrapFactory
				.create(blueprintsFile);
		} catch (MonkException | RuntimeException ex) {
			closeResources(ctx);
			throw ex;
		}

		// A null or empty result is fatal; an empty blueprints file is never returned.
		if ((blueprintsCollection == null)
				|| (blueprintsCollection.size() == 0)) {
			String err = ":no blueprints available";
			log.log(Level.SEVERE, err);
			closeResources(ctx);
			throw new MonkException(err);
		}

		Iterator blueprintIter = blueprintsCollection.iterator();

		// walk through each blueprint
		 EClassMetaData blueprint = null;
		 while (blueprintIter.hasNext()) {
		 blueprint = (EClassMetaData) blueprintIter.next();

			String xmlName = blueprint.getXmlName();

			EBuilder b = blueprint.getEBuilder();

			// later when we use the reflection API to invoke
			// methods, we need to know what they're expecting.
			Class[] argClasses = b.getFormalArgumentClasses();

			Class targetClass = null;

			Object targetObj = null;

			// Three cases: constructor (resolve the class now), JNDI object (look up the object
			// and method now), or factory class (instantiate and find the method now). Deferred
			// builders are stored with nothing resolved.
			if (b.isCtor()) {
				if (b.getIsDeferred()) {
					// if the object is deferred, we don't have
					// it yet.

				} else {
					try {
						targetClass = Class.forName(b.getTargetName());
						b.setTarget(targetClass);
					} catch (ClassNotFoundException CNFE) {
						String err = ":Unable to find class mentioned in blueprints:"
								+ b.getTargetName() + ":" + CNFE;
						log.log(Level.SEVERE, err);
						closeResources(ctx);
						throw new MonkException(err, CNFE);
					}
				}
			} else {
				// not a ctor...whoa. It's either a jndi-name or
				// it's a factory.

				if (b.getJndiName() != null) {
					try {
						// if it's got a JNDI name, we'll want to look it up
						targetObj = ctx.lookup(b.getJndiName());

						// A lookup that returns null would fail later with no context, so it is
						// rejected here with the JNDI name.
						if (targetObj == null) {
							String err = "JNDI returned a NULL object for \""
									+ b.getJndiName() + "\"";
							log.log(Level.SEVERE, err);
							closeResources(ctx);
							throw new MonkException(err);
						}

						// set the looked-up object on the builder
						b.setTarget(targetObj);

						// we are getting ready for later, when we invoke
						// the method on the JNDI object.
						Method ctor = targetObj.getClass().getMethod(
								b.getFactoryMethodName(), argClasses);

						b.setFactoryMethod(ctor);

					} catch (NamingException ne) {
						String err = "NamingException when looking up \""
								+ b.getJndiName() + "\"";
						log.log(Level.SEVERE, err, ne);
						MonkException ofe = new MonkException(err, ne);
						ofe.setClassMetaData(blueprint);

						// clean up earlier if the connection's hot
						closeResources(ctx);
						throw ofe;
					} catch (NoSuchMethodException NSME) {
						// targetObj is non-null here, since the NoSuchMethodException comes from
						// getMethod, which runs after the null check.
						String err = "NoSuchMethodException when trying to find method \""
								+ targetObj.getClass().getName()
								+ "."
								+ b.getFactoryMethodName() + "\"";
						log.log(Level.SEVERE, err, NSME);
						MonkException ofe = new MonkException(err, NSME);
						ofe.setClassMetaData(blueprint);
						// not crucial...but common sense dictates that this is
						// the attribute that brought the house thundering
						// down.
						ofe.setErrantAttributeName(b.getFactoryMethodName());
						// clean up earlier if the connection's hot
						closeResources(ctx);
						throw ofe;
					}
				} else {
					// no JNDI name. It might be a Factory
					Class factoryClass = null;
					if (!b.getIsDeferred()) {
						try {
							factoryClass = Class.forName(b.getTargetName());

							// we need to know if the factory object 
							// is of an abstract class. There would not
							// be much point in an abstract factory 
							// class with no static members...so we check
							// and record the method type as static
							// in the builder.
							int factoryClassModifiers = factoryClass
									.getModifiers();

							// An abstract class cannot be instantiated, so the Class object itself
							// becomes the target and its factory method is treated as static.
							if (Modifier
											.isAbstract(factoryClassModifiers)) {
								log
										.info(b.getTargetName()
												+ " is abstract, therefore its method must be static");
								b.setAbstractFactoryClass(true);
								b.setStaticMethod(true);
								// when retrieving this builder
								// at object building time, we must be
								// prepared to deal w/ an AbstractFactory
								targetObj = factoryClass;
							} else {
								// Needs an accessible no-argument constructor; otherwise the
								// exceptions below are raised.
								targetObj = factoryClass.newInstance();								
							}
						} catch (IllegalAccessException ex1) {
							String err = ":ERROR:IllegalAccessException when trying to instantiate a "
									+ b.getTargetName() + ":" + ex1;
							log.log(Level.SEVERE, err);
							closeResources(ctx);
							throw new MonkException(err, ex1);
						} catch (InstantiationException ex1) {
							String err = ":ERROR:InstantiationException when trying to instantiate a "
									+ b.getTargetName() + ":" + ex1;
							log.log(Level.SEVERE, err);
							closeResources(ctx);
							throw new MonkException(err, ex1);
						} catch (ClassNotFoundException ex) {
							String err = ":ERROR:unable to find factory class "
									+ b.getTargetName() + ":" + ex;
							log.log(Level.SEVERE, err);
							closeResources(ctx);
							throw new MonkException(err, ex);
						}
						b.setTarget(targetObj);

						try {
							// look up the factory method for later reflection
							if (b.getAbstractFactoryClass()) {
								Method ctor = ((Class) targetObj).getMethod(b
										.getFactoryMethodName(), argClasses);
								b.setFactoryMethod(ctor);
								// static...no shortcuts
								b.setStaticMethod(true);
							} else {
								Method ctor = targetObj.getClass().getMethod(
										b.getFactoryMethodName(), argClasses);
								b.setFactoryMethod(ctor);

								// A static method found on a concrete factory is also flagged, so
								// it is invoked without the instance.
								if (java.lang.reflect.Modifier
										.isStatic(ctor.getModifiers()))
									b.setStaticMethod(true);
							}
						} catch (java.lang.SecurityException ex2) {
							String err = ":unable to find method named "
									+ b.getFactoryMethodName()
									+ " in class "
									+ targetObj.getClass() + ":" + ex2;
							log.log(Level.SEVERE, err, ex2);
							closeResources(ctx);
							// Only the message is passed on; the cause is logged but not attached
							// to the exception.
							throw new MonkException(err);
						} catch (java.lang.NoSuchMethodException ex2) {
							String err = ":unable to find method named "
									+ b.getFactoryMethodName()
									+ " in class "
									+ targetObj.getClass() + ":" + ex2;
							log.log(Level.SEVERE, err, ex2);
							closeResources(ctx);
							throw new MonkException(err);
						}
					}
				}
			}

			log.log(Level.FINEST, "Eblueprint entry:  " + xmlName + "==>"
					+ blueprint.getSubjectName());

			// slap in the collection
			blueprints.put(xmlName, blueprint);

		} // while

		// clean up before returning
		closeResources(ctx);
		return blueprints;
	}

	/**
	 * Instantiate a Blueprints object given a fully qualified file
	 * name.
	 * @param fileName A file name and path as a String
	 * @return A Blueprints object representation of the blueprints
	 * @throws MonkException
	 */
	public final static Blueprints buildEBlueprints(String fileName) throws MonkException {
		FileInputStream fis = null;

	    // open the file and pass it to the InputStream method
	    try {
	    	fis = new FileInputStream(fileName);
	    	Blueprints answer = buildEBlueprints(fis);
	    	return answer;
	    } catch (FileNotFoundException ex) {
	    	String err = "unable to open blueprints file named '"+fileName+"'";
	    	log.log(Level.SEVERE,err,ex);
	    	throw new MonkException(err,ex);
	    } finally {
	    	// The stream is closed whether building succeeds or fails; close errors are ignored.
	    	if (fis != null) {
	    		try {
	    			fis.close();
	    		}
	    		catch (Throwable t) { }
	    	}
	    }
	}
	
    /**
     * Builds blueprints from a resource found relative to the given class.
     * @param forClass the class used to locate the resource
     * @param fileName the resource name
     * @return A Blueprints object representation of the blueprints
     * @throws MonkException
     */
    public final static Blueprints buildEBlueprints(Class forClass, String fileName) throws MonkException {
	    InputStream str = null;
	    // Returns null if the resource is missing; the null is passed straight to the parser and
	    // is neither checked nor closed here.
	    str = forClass.getResourceAsStream(fileName);
    	return (Blueprints)buildEBlueprints(str);
    }
}
