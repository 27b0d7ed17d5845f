package org.dralevik.backbeat.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

/**
 * This conduit gets input data from a file whose filename is given
 * by the JNDI deployment property {@code java:comp/env/input-file-name}.
 */
public class StaticFileInputConduit extends FileInputConduit {

	//------------------------------> Static Fields/Constants
	
	private static final Logger log = Logger.getLogger("org.dralevik.backbeat");

	/** the configured input file, opened anew for each request */
	private String inputFileName = null;
	
	//------------------------------> Constructors/Initializers

	public StaticFileInputConduit() {
		final String INPUT_FILE_REF = "java:comp/env/input-file-name";
		InitialContext ic = null;
		BufferedReader br = null;
		FileReader fr = null;
		
		// Outside an application server this fails, and the constructor throws
		// IllegalStateException.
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
		
		// The file is opened immediately and the reader is handed to the superclass; a missing
		// file surfaces as an IOException.
		try {
			inputFileName = (String)ic.lookup(INPUT_FILE_REF);
			fr = new FileReader(inputFileName);
			br = new BufferedReader(fr);
			setInput(br);
		}
		catch (NamingException ne) {
			String err = "Unable to find \"" + INPUT_FILE_REF + "\" within"
				+ " JNDI.  Please check the deployment descriptor.";
			log.log(Level.SEVERE, err, ne);
			throw new IllegalStateException(err, ne);
		}
		catch (IOException ioe) {
			String err = "IOException when opening/reading \""
				+ inputFileName + "\"";
			log.log(Level.SEVERE, err, ioe);
			throw new IllegalStateException(err, ioe);
		}
		finally {
			try { ic.close(); } catch (NamingException ignored) { }
		}
	}
	

	/**
	 * Answers a new reader of the configured input file, whatever the data names.
	 */
	public Object getData(Object data) throws BackBeatException {
		return super.getData(inputFileName);
	}
}
