/*
 * Invokes one configured method on a local session bean found in JNDI. The constructor looks up
 * the bean, the method name and an optional comma-separated list of parameter types, then resolves
 * the matching public Method on the bean's runtime class. writeData, and forwardData which
 * delegates to it, invoke that method on the same bean for each non-null argument and answer its
 * result. Failures to reach JNDI or find the bean throw IllegalStateException; failures for the
 * method name, parameter types or method lookup throw BackBeatException.
 */
package org.dralevik.backbeat.io;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

public class SessionBeanMethodConduit30 implements OutputConduit, ForwardConduit {
	
	private static final Logger log = Logger.getLogger("org.dralevik.backbeat");
	private Object target = null;
	private Method conduitMethod = null;
	
	/**
	 * Maps the seven primitive names allowed in the parameter-type list to their classes; a name
	 * without a dot that is not a key here is rejected.
	 */
	private static Map<String,Class> primitives = null;
	static {
		primitives = new HashMap<String,Class>();
		primitives.put("boolean", boolean.class);
		primitives.put("byte", byte.class);
		primitives.put("char", char.class);
		primitives.put("double", double.class);
		primitives.put("float", float.class);
		primitives.put("int", int.class);
		primitives.put("long", long.class);
	}
	
	public SessionBeanMethodConduit30() throws BackBeatException {
		
		InitialContext ic = null;
		final String LOCAL_SESSION_BEAN_REF 
			= "java:comp/env/local-session-bean-ref";
		try {
			ic = new InitialContext();
		}
		catch (NamingException ne) {
			String err = "Unable to obtain a JNDI InitialContext.  This "
				+ "object can ONLY run within a J2EE container's JVM.";
			log.log(Level.SEVERE, err, ne);
			throw new IllegalStateException(err, ne);
		}
		
		//Look up the local session bean
		try {
			target = ic.lookup(LOCAL_SESSION_BEAN_REF);
		}
		catch (NamingException ne) {
			String err = "Unable to find \""
				+ LOCAL_SESSION_BEAN_REF + "\" in JNDI.  Please check "
				+ "your deployment descriptor.";
			log.log(Level.SEVERE, err, ne);
			throw new IllegalStateException(err, ne);
		}
		
		//Determine the class of the target;
		final String METHOD_ENV_ENTRY = "java:comp/env/method-name";
		// getClass gives the bean's runtime class, so the method is looked up on whatever class
		// the lookup returned.
		Class targetClass=target.getClass();
		
		
		String conduitMethodName=null;
		try {
			conduitMethodName = (String)ic.lookup(METHOD_ENV_ENTRY);
		}
		catch (NamingException ex2) {
			String err=":unable to find JNDI entry "
				+ METHOD_ENV_ENTRY;
			log.log(Level.SEVERE,err,ex2);
			closeResources(ic);
			throw new BackBeatException(err,ex2);
		}

		//Set conduitMethod
		  	Class[] methodParmTypes = null;
		  	// A null array, from a missing or empty type list, makes getMethod look for a method
		  	// with no parameters.
		  	methodParmTypes = getMethodParameterTypes(ic);
			try {
		    	conduitMethod = targetClass.getMethod(conduitMethodName
		    			, methodParmTypes);
			}
			catch (SecurityException ex3) {
				String err=":SecurityException:" + ex3;
				log.log(Level.SEVERE,err,ex3);
				closeResources(ic);
				throw new BackBeatException(err,ex3);
			}
			catch (NoSuchMethodException ex3) {
				String err=":NoSuchMethodException:" + ex3;
				log.log(Level.SEVERE,err,ex3);
				closeResources(ic);
				throw new BackBeatException(err,ex3);
			}
			
		closeResources(ic);
	}

	// Reads the comma-separated parameter types of the conduit method from
	// JNDI; names without a '.' are resolved as primitives.
	private Class[] getMethodParameterTypes(InitialContext ic)
			throws BackBeatException {
		final String PARM_TYPES_KEY 
			= "java:comp/env/method-parameter-types";
		String parmTypeNames = null;
		try {
			parmTypeNames = (String)ic.lookup(PARM_TYPES_KEY);
		}
		catch (NamingException ne) {
			String warn = "no parameter types specified, assuming "
				+ "no-parm method";
			log.log(Level.INFO, warn);
			return (Class[])null;
		}
		
		List<Class> parmClasses = new ArrayList<Class>();
		// Tokens are split only on commas and not trimmed. So "int, long" yields " long", which
		// has no dot, misses the map and is rejected, while "int,java.lang.String" yields
		// int.class and String.class.
		StringTokenizer lex = new StringTokenizer(parmTypeNames, ",");
		while (lex.hasMoreTokens()) {
			String className = lex.nextToken();
			
			// A dotless name is only looked up among the primitives, so a class in the default
			// package cannot be named here.
			if (className.contains(".") == false) {
				Class primitiveType = primitives.get(className);
				if (primitiveType == null) {
					String err = "\"" + className + "\" is an "
						+ "unknown primitive";
					log.log(Level.SEVERE, err);
					throw new BackBeatException(err);
				}
				
				parmClasses.add(primitiveType);
				continue;
			}
			
			try {
				// Class.forName loads with this conduit's class loader, and any failure, including
				// errors, becomes a BackBeatException.
				Class clazz = Class.forName(className);
				parmClasses.add(clazz);
			}
			catch (Throwable t) {
				String err = t.getClass().getName() 
					+ " when trying to load class \""
					+ className + "\"";
				log.log(Level.SEVERE, err, t);
				throw new BackBeatException(err, t);
			}
		}
		
		if (parmClasses.size() == 0)
			return (Class[])null;

		Class finalAnswer[] = new Class[parmClasses.size()];
		parmClasses.toArray(finalAnswer);
		return finalAnswer;
	}
	
	public Object forwardData (Object data) throws BackBeatException {
		return writeData(data);
	}
	
	public Object writeData(Object data) throws BackBeatException {

		// A null argument is logged and answered as null without invoking the bean.
		if (data == null) {
			String info = "unable to process null objects";
			log.log(Level.INFO, info);
			return data;
		}
		
		try {
			// The object is passed as the single argument of a one-parameter method; a method
			// with no parameters (no parameter types configured) is called without it.
			return (conduitMethod.getParameterCount() == 0)
				? conduitMethod.invoke(target) : conduitMethod.invoke(target, data);
		}
		catch (Throwable t) {
			// The message names the exception, bean class, method and argument class. The
			// throwable itself is kept only as the cause of the BackBeatException, not in the log.
			String err = t.getClass().getName() + "when invoking "
			+ target.getClass().getName() + "."
			+ conduitMethod.getName() + "("
			+ data.getClass().getName();
			log.log(Level.SEVERE, err);
			throw new BackBeatException(err, t);
		}
	}

/**
 * Closes the context and swallows any failure, so callers on error paths keep their own exception.
 */
public void closeResources(InitialContext ic) {
	if(ic != null){ 
		try{
			ic.close();
		}
		catch(Throwable t){}
	}
}
}
