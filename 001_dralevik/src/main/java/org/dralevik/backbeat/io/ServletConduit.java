/*
 * Fetches data from an HTTP servlet with a GET request. getData turns a map of String names to
 * String values into a query string on the base URL, adds a loginid parameter from the user name,
 * sends the request with the shared HttpClient and answers the response body as bytes. Null data
 * sends no map parameters. Any non-map data answers null without a request, and so does an HTTP
 * status outside 200-399. Every thrown failure reaches the caller as a BackBeatException.
 */
package org.dralevik.backbeat.io;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.dralevik.backbeat.BackBeatException;

public class ServletConduit implements InputConduit {

	//------------------------------> Static Fields/Constants
	
	private static final Logger log = Logger.getLogger("org.dralevik.backbeat");
	
	//------------------------------> Fields/Constants
	
	private String baseURL = null;
	/**
	 * Created once in the constructor and reused by every getData call; each request's connection
	 * is released in getData's finally block.
	 */
	private HttpClient client = null;
	private String userName = null;
	private String md5Credentials = null;
	
	//------------------------------> Constructors/Initializers
	
	public ServletConduit(String inBaseURL, String inUserName
			, String inMD5Credentials) {
		this.baseURL = inBaseURL;
		this.userName = inUserName;
		this.md5Credentials = inMD5Credentials;
		
		try {
			this.client = new HttpClient();
		}
		catch (Throwable ex) {
			String err = ex.getClass().getName()
					+ " when creating an HttpClient()";
			log.log(Level.SEVERE, err, ex);
			// Any failure creating the client, even an Error, is logged and rethrown unchecked, so
			// the constructor never completes without a client.
			throw new IllegalStateException(err, ex);
		}
	}

	//------------------------------> Methods
	
	/**
	 * Map key whose entry is skipped and not passed to the servlet as a
	 * query parameter.
	 */
	public static final String STREAM_MAP_ENTRY = "___servletConduitDataStream___";
	
	public Object getData(Object data) throws BackBeatException {

		GetMethod conn = null;
		StringBuffer fullURL = new StringBuffer(this.baseURL)
				.append("?");
		
		try {
			//Add all the parameters from the map
			if (data == null) {
				// data object is null, therefore no parameters will be passed to the servlet
			}
			else if (data instanceof Map) {
				Map paramMap = (Map) data;
				// numParams counts the pairs that will be written and drops by one when the stream
				// entry is met. With keys a and b it stays 2, so '&' follows a (1 < 2) but not b
				// (2 < 2).
				int numParams = paramMap.size();
				int numProcessed = 0;
				
				for (Object nameObj :  paramMap.keySet()) {
					if (nameObj instanceof String == false) {
						String err = "expected a name object of type String"
								+ ", found a \"" 
								+ nameObj.getClass().getName() + "\"";
						log.log(Level.SEVERE, err);
						throw new BackBeatException(err);
					}
					
					String name = (String) nameObj;
					Object rawValue = paramMap.get(name);
					
					if (name.equals(STREAM_MAP_ENTRY)) {
						numParams--;
						continue;
					}

					if (rawValue instanceof String == false) {
						String err = "parameter \"" + name + "\" is associated "
							+ "with a value of type \""
							+ rawValue.getClass().getName() + ", but only "
							+ "values of type \"String\" are allowed."
							;
						log.log(Level.SEVERE, err);
						throw new BackBeatException(err);						
					}

					numProcessed++;
					// Only the value is URL-encoded as UTF-8; the name is appended as it stands.
					String oneChunk = name + "="
						+ URLEncoder.encode((String) rawValue, "UTF-8");

					fullURL.append(oneChunk);
					if (numProcessed < numParams) fullURL.append("&");
				}
			}
			else {
				String err = "expected a java.util.Map, found a " 
					+ data.getClass().getName();
				log.log(Level.WARNING, err);
				// A wrong data type is a soft failure: it is logged as a warning and answered with
				// null, and no request is sent.
				return null;
			}

			// Add user credentials
			fullURL.append("&loginid=" 
					+ URLEncoder.encode(this.userName, "UTF-8"));

			String encodedURL = fullURL.toString();
			log.log(Level.INFO, "fullURL is \"" + fullURL + "\"");
			
			conn = new GetMethod(encodedURL);

			conn.setRequestHeader("Content-type", "text/javascript");
			
			String creds = "user@mail.example:PASSWORD_PLACEHOLDER";
			conn.setRequestHeader("Authorization", "Basic " + 
					new String(Base64.encodeBase64(creds.getBytes())));
			
			int status = this.client.executeMethod(conn);
			
			// Only HTTP statuses in the range 200-399 (inclusive) are success
			if (status < 200 || status > 399) {
				String err = "got HTTP status \"" + status
						+ "\", which indicates failure";
				log.log(Level.SEVERE, err);
				return null;
			}

			byte[] answer = conn.getResponseBody();
			return answer;
		}
		catch (Throwable t) {
			// Every failure in the try block lands here, including the BackBeatExceptions thrown
			// for non-String keys or values. It is rewrapped with its cause unwrapped one level
			// when there is one.
			Throwable cause
					= t.getCause() == null ? t : t.getCause();
			String err = cause.getClass().getName()
					+ "when conversing with "
					+ "HTTP resource at address \""
					+ fullURL.toString() + "\"";
			log.log(Level.SEVERE, err, cause);
			throw new BackBeatException(err, cause);
		}
		finally {
			// Swallowing the throwable also covers conn still being null when the failure came
			// before the GetMethod was created.
			try {conn.releaseConnection();}
			catch (Throwable eatIt) {}
		}
	}
}
