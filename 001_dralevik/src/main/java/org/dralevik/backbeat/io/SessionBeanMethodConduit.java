/*
 * Calls one configured method on a session bean created through its EJB home. The constructor
 * looks up the home in JNDI and invokes its no-argument create method. It then finds the named
 * method taking one String on the interface that create returns, and keeps the bean and the
 * Method. forwardData invokes that method on the same bean for each call, passing its argument
 * through and answering the method's result. Naming and reflection failures during setup are
 * logged, the naming context is closed and a BackBeatException is thrown.
 */
package org.dralevik.backbeat.io;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

public class SessionBeanMethodConduit implements ForwardConduit {
	
	private static Logger log = Logger.getLogger("org.dralevik.backbeat");
	private static String HOME_INTERFACE_ENV_ENTRY = "java:comp/env/ejb/home-interface-ref";
	private static String METHOD_ENV_ENTRY = "java:comp/env/method-name";
	private EJBHome homeInterface = null;
	/**
	 * Shared by the constructor and forwardData: target is the bean made by create, and
	 * conduitMethod is invoked on it for every forward.
	 */
	private Object target = null;
	Method conduitMethod = null;
	Method createMethod = null;
	
	
	/**
	 * Closes the context and swallows any failure, so it can be called on the constructor's error
	 * paths without masking the exception being thrown.
	 */
	public void closeResources(InitialContext ic) {
		if (ic != null) {
			try {
				ic.close();
			} catch (Throwable eatIt) {};
		}

	}

	public SessionBeanMethodConduit() throws BackBeatException {
		
		InitialContext ic = null;
		
		try {
			ic = new InitialContext();
		}
		catch (NamingException ne) {
			String err = "unable to obtain initial context";
			log.log(Level.SEVERE,err,ne);
			throw new BackBeatException(err,ne);
		}
		
		try {
			Object homeInterfaceObj 
				= ic.lookup(HOME_INTERFACE_ENV_ENTRY);
			log.info("Home Interface instanceof EJBHome?"
				+ (homeInterfaceObj instanceof EJBHome));
			log.info("Home Interface instanceof EJBLocalHome?"
				+ (homeInterfaceObj instanceof EJBLocalHome));
			// The logs above only report which home type was found; the cast itself requires a
			// remote EJBHome.
			homeInterface=(EJBHome)homeInterfaceObj;
		}
		catch (NamingException ne) {
			String err = ":unable to find "
				+ HOME_INTERFACE_ENV_ENTRY
				+ " in JNDI:"
				+ ne;
			log.log(Level.SEVERE,err,ne);
			closeResources(ic);
			throw new BackBeatException(err,ne);
		}
		
		Class homeInterfaceClass=homeInterface.getClass();
		Class targetClass=null;
		
		//Determine the class of the target;
		try {
		  	// getMethod treats a null parameter-type array as an empty one, so this finds the
		  	// no-argument create.
		  	Class parameterTypes[] = null;
		    createMethod 
		    		= homeInterfaceClass.getMethod("create", parameterTypes);
		}
		catch (SecurityException ex) {
			String err = "SecurityException:" + ex;
			log.log(Level.SEVERE,err,ex);
			closeResources(ic);
			throw new BackBeatException(err,ex);
		}
		catch (NoSuchMethodException ex) {
			String err = "NoSuchMethodException:" + ex;
			log.log(Level.SEVERE,err,ex);
			closeResources(ic);
			throw new BackBeatException(err,ex);
		}
		// The conduit method is looked up on the declared return type of create rather than on the
		// runtime class of the created bean.
		targetClass = createMethod.getReturnType();
			
		//Create the Target
		try {
			Object methodParms[] = null;
			// A null argument array likewise means create is called with no arguments.
			target=createMethod.invoke(homeInterface, methodParms);
		}
		catch (InvocationTargetException ex) {
			String err = ":InvocationTargetException:" + ex;
			// The exception thrown by create itself is logged, while the wrapping
			// InvocationTargetException becomes the cause.
			log.log(Level.SEVERE,err,ex.getCause());
			closeResources(ic);
			throw new BackBeatException(err,ex);
		}
		catch (IllegalArgumentException ex) {
			String err = ":IllegalArgumentException:" + ex;
			log.log(Level.SEVERE,err,ex);
			closeResources(ic);
			throw new BackBeatException(err,ex);
		}
		catch (IllegalAccessException ex) {
			String err = ":IllegalAccessException:" + ex;
			log.log(Level.SEVERE,err,ex);
			closeResources(ic);
			throw new BackBeatException(err,ex);
		}
		
		//Set conduitMethod
		String conduitMethodName=null;
		try {
			conduitMethodName = (String)ic.lookup(METHOD_ENV_ENTRY);
		}
		catch (NamingException ex) {
			String err=":unable to find JNDI entry "
				+ METHOD_ENV_ENTRY;
			log.log(Level.SEVERE,err,ex);
			closeResources(ic);
			throw new BackBeatException(err,ex);
		}
		try {
		  	Class parameterTypes[] = new Class[1];
	        parameterTypes[0] = String.class;
	        // The method must take exactly one parameter of type String, as this project's beans do.
	        conduitMethod=targetClass.getMethod(conduitMethodName,parameterTypes);
		}
		catch (SecurityException ex) {
			String err=":SecurityException:" + ex;
			log.log(Level.SEVERE,err,ex);
			closeResources(ic);
			throw new BackBeatException(err,ex);
		}
		catch (NoSuchMethodException ex) {
			String err=":NoSuchMethodException:" + ex;
			log.log(Level.SEVERE,err,ex);
			closeResources(ic);
			throw new BackBeatException(err,ex);
		}
 
			
		closeResources(ic);
	}

	public Object forwardData(Object pk) throws BackBeatException {
		try {
			// pk is passed as the single argument, so it must be a String to match the method
			// found in the constructor.
			Object newRe=conduitMethod.invoke(target,pk);
			return newRe;
		}
		catch (InvocationTargetException ite) {
			ite.printStackTrace();
			throw new BackBeatException("SessionBeanMethodConduit:forwardData:InvocationTargetException:"+ite,ite);
		}
		catch (IllegalAccessException iae) {
			iae.printStackTrace();
			throw new BackBeatException("SessionBeanMethodConduit:forwardData:IllegalAccessException:"+iae,iae);
		}
	}
}
