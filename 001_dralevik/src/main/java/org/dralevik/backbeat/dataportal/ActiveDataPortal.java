/*
 * Builds a portal from two class names read from JNDI, creating an input and an output conduit
 * reflectively, then routes each getData call through them. The constructor needs a naming
 * context. A missing entry or the literal text "null" leaves that conduit unset, while a class
 * that cannot be loaded or instantiated fails construction. getData tries the output conduit first
 * and wraps conduit failures as DataPortalException.
 */
package org.dralevik.backbeat.dataportal;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;
import org.dralevik.backbeat.io.InputConduit;
import org.dralevik.backbeat.io.OutputConduit;

public class ActiveDataPortal implements DataPortal {

  private static Logger log = Logger.getLogger("org.dralevik.backbeat.dataportal");

  protected InputConduit inputConduit;
  protected OutputConduit outputConduit;


  /**
   * Method closeResources.
   * @param ic
   */
  private static void closeResources(InitialContext ic) {
  //clean up resources
  if (ic != null) {
    // Any failure while closing is discarded, so it cannot replace an exception already being
    // thrown from the constructor's finally block.
    try {
      ic.close();
    } catch (Throwable eatIt) {
    }
  }
}
  /**
   * constructor
   */
  public ActiveDataPortal() throws DataPortalException {

	String inputConduitClassName = null;
	String outputConduitClassName = null;
	InitialContext ic = null;
	String err = null;
	// Without a naming context no configuration can be read, so construction fails outright
	// instead of yielding a portal with no conduits.
	try { ic = new InitialContext(); }
	catch(NamingException ne) {
	  err = "Unable to obtain a JNDI InitialContext.  " + getClass().getName() + " must reside with a J2EE server's JVM.";
	  log.log(Level.SEVERE, err, ne);
	  throw new DataPortalException(err, ne);
	}
	if(ic != null) {
		String INPUT_CONDUIT_REF = "java:comp/env/input-conduit-class-name";
		try {
		  inputConduitClassName = (String)ic.lookup(INPUT_CONDUIT_REF) ;
		  if (null == inputConduitClassName) {
			  inputConduitClassName = null;
		  } else {
			// The literal text "null" in the environment entry counts the same as no entry and
			// disables that conduit.
			if (inputConduitClassName.equals("null")) {
			   inputConduitClassName = null;
			}
		 }
		}
		catch(NamingException ne) {
		  String warn = "Unable to find "+ INPUT_CONDUIT_REF + "in JNDI, setting inputConduitClassName to null";
		  log.log(Level.WARNING, warn, ne);
		  // A missing entry is only a warning; the portal then works without that conduit, and the
		  // output entry below is handled the same way.
		  inputConduitClassName = null;
		}
			String OUTPUT_CONDUIT_REF = "java:comp/env/output-conduit-class-name";
	        try {
	 		  outputConduitClassName = (String)ic.lookup(OUTPUT_CONDUIT_REF) ;
			  if (null == outputConduitClassName) {
				  outputConduitClassName = null;
			   } else {
			      if (outputConduitClassName.equals("null")) {
				    outputConduitClassName = null;
			      }
			   }
			}
			catch(NamingException ne) {
			  String warn = "Unable to find "+ OUTPUT_CONDUIT_REF + "in JNDI, setting outputConduitClassName to null";
			  log.log(Level.WARNING, warn, ne);
			  outputConduitClassName = null;
		}
	}
		try {
	  // An empty class name also disables the conduit; a non-empty name is loaded and needs a
	  // public no-argument constructor for newInstance.
	  if(inputConduitClassName != null && !inputConduitClassName.equals("")) {
		try {
		  Class inputConduitClass = Class.forName(inputConduitClassName);
		  inputConduit = (InputConduit)inputConduitClass.newInstance();
		}
		catch(ClassNotFoundException ce) {
		  err = "Unable to find InputConduit class \"" + inputConduitClassName +"\"";
		  log.log(Level.SEVERE, err, ce);
		  throw new DataPortalException(err, ce);
		}
	  }
	  if(outputConduitClassName != null && !outputConduitClassName.equals("")) {
		try {
		  Class outputConduitClass = Class.forName(outputConduitClassName);
		  outputConduit = (OutputConduit)outputConduitClass.newInstance();
		}
		catch(ClassNotFoundException ce) {
		  err = "Unable to find OutputConduit class \"" + outputConduitClassName +"\"";
		  log.log(Level.SEVERE, err, ce);
		  throw new DataPortalException(err, ce);
		}
	  }

	  if(inputConduit != null) {
		setInputConduit(inputConduit);
	  }
	  if(outputConduit != null) {
		setOutputConduit(outputConduit);
	  }
	}
	catch( InstantiationException ie) {
	  // Instantiation and access failures from either newInstance call land here, since both loads
	  // share this outer try.
	  err = "InstantiationException: " + ie;
	  log.log(Level.SEVERE, err, ie);
	  throw new DataPortalException(err, ie);
	}
	catch( IllegalAccessException ile) {
	  err = "IllegalAccessException:" + ile;
	  log.log(Level.SEVERE, err, ile);
	  throw new DataPortalException(err, ile);
	}
  finally {
	// Runs on success and on every failure path, including the ClassNotFoundException throws
	// above.
	closeResources(ic);
  }
  }


  public InputConduit getInputConduit() {
	return inputConduit;
  }
  public void setInputConduit(InputConduit aInputConduit) {
	inputConduit = aInputConduit;
  }
  public OutputConduit getOutputConduit() {
	return outputConduit;
  }
  public void setOutputConduit(OutputConduit aOutputConduit) {
	outputConduit = aOutputConduit;
  }

   /**
    * Returns null for a null context; with no conduits configured the context itself comes back
    * unchanged.
    */
   public Object getData(Object context) throws DataPortalException
  {

	if(context == null) {
	  String warn = "context is null, therefore returning null" ;
	  log.warning(warn);
	  return context;
	}
	Object obj = context;
	try {

	  //kick off any output conduit first; a non-null result is returned directly
	  if(getOutputConduit() != null) {
		// A non-null output result ends the call, so the input conduit runs only when the output
		// conduit is absent or returns null, and it still gets the original context.
		obj = getOutputConduit().writeData(context);
		if(obj != null) { return obj; }
	  }
	  // then get data from the input conduit, if any

	  if(getInputConduit() != null) {
		obj = getInputConduit().getData(context);
	  }

	  return obj;
	}
	catch(BackBeatException ie) {
	   String err = "caught an BackBeatException:" + ie ;
       // When the conduit wrapped another exception, that inner exception becomes the new cause,
       // skipping one layer of wrapping.
       Throwable orig = ie.getOriginalException() ;
       if(orig != null) {
         log.log(Level.SEVERE, err, orig);
         throw new DataPortalException(err, orig);
       }
	   log.log(Level.SEVERE, err, ie);
	   throw new DataPortalException(err, ie);
	}
  }
}
