/*
 * Writes output to a file whose path comes from JNDI. The constructor looks up the path, opens the
 * file and hands a PrintWriter over it to the inherited setOutput, closing only the naming
 * context. A missing context, a missing entry or a file that cannot be opened throws
 * IllegalStateException.
 */
package org.dralevik.backbeat.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class StaticFileOutputConduit extends FileOutputConduit {

	//------------------------------> Static Fields/Constants
	
	private static final Logger log = Logger.getLogger("org.dralevik.backbeat");
	
	//------------------------------> Constructors/Initializers

	/**
	 * Default constructor looks up the (absolute) output file name
	 * from JNDI (<code>java:comp/env/output-file-path</code>).
	 */
	public StaticFileOutputConduit() {
		log.log(Level.FINEST, "ctor");
		final String OUTPUT_FILE_REF = "java:comp/env/output-file-path";
		InitialContext ic = null;
		FileOutputStream fos  = null;
		PrintWriter pw = null;
		String outputFileName = null;
		
		try {
			ic = new InitialContext();
		}
		catch (NamingException ne) {
			String err = "Unable to obtain a JNDI InitialContext -- "
				+ "either the App Server is down or (more likely) you are "
				+ "trying to use this class outside of an App Server.  This "
				+ "class ONLY WORKS WITHIN a J2EE App Server.";
			log.log(Level.SEVERE, err, ne);
			throw new IllegalStateException(err, ne);
		}
		
		try {
			outputFileName = (String) ic.lookup(OUTPUT_FILE_REF);
			// FileOutputStream creates the file or truncates an existing one, so each new conduit
			// starts the file empty.
			fos = new FileOutputStream(outputFileName);
			// The PrintWriter does not flush automatically, so written text may stay buffered
			// until it is flushed or closed.
			pw = new PrintWriter(fos);
			setOutput(pw);
		}
		catch (NamingException ne) {
			String err = "Unable to find \"" + OUTPUT_FILE_REF + "\" within"
			+ " JNDI.  Please check your deployment descriptor.";
			log.log(Level.SEVERE, err, ne);
			throw new IllegalStateException(err, ne);
		}
		catch (IOException ioe) {
			String err = "IOException when opening file \""
				+ outputFileName + "\".";
			throw new IllegalStateException(err, ioe);
		} finally {
			// the output stream stays open for the conduit to write to
			if (ic != null) {
				try { ic.close(); }
				catch (Throwable eatIt) {}
			}
		}
	}

}
