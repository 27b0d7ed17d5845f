/*
 * Turns XML into objects through a Monk built once from a blueprints file. The constructor reads
 * the file name from JNDI, opens that file and hands its stream to Monk.createMonk. Each failure
 * is logged and rethrown as a BackBeatException. The resulting Monk is kept in transcriber and
 * reused by every retrieve call. retrieve accepts either a parsed DOM Document or XML text, and
 * rejects any other key type with a RetrieverException.
 */
package org.dralevik.chambers;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;
import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;
import org.w3c.dom.Document;

/**
 * Retriever that transcribes XML, given as a Document or a String,
 * into an entity<p>
 */
public class EntityTranscriber implements EntityRetriever
{
	private static final Logger log = Logger.getLogger("org.dralevik.chambers");
	/**
	 * Assigned only in the constructor, which throws instead of returning when it cannot build the
	 * Monk.
	 */
	private Monk transcriber = null;
	private static final String BLUEPRINTS_KEY = "java:comp/env/entity-blueprints-file";

	/**
	 * Close failures are swallowed, so this cleanup never replaces the exception the caller is
	 * about to throw.
	 */
	private static void closeResources(final InitialContext ic)
	{
		if (null != ic)
		{
			try {ic.close();}
			catch (final Throwable eatIt) {}
		}
	}
	
	/**
	 * Creates a transcriber from the blueprints file named in JNDI.
	 * @throws BackBeatException - when things go awry
	 */
	public EntityTranscriber() throws BackBeatException
	{
		InitialContext ic = null;
		String blueprintsFileName = null;
		try {ic = new InitialContext();}
		catch (final NamingException ne)
		{
			final String fatal = "Unable to acquire a JNDI Context:  ";
			log.log(Level.SEVERE,fatal,ne);
			throw new BackBeatException(fatal,ne);
		}
		FileInputStream blueprintsStream = null;
		try {blueprintsFileName =
			(String)ic.lookup(BLUEPRINTS_KEY);}
		catch (final NamingException ex)
		{
			final String fatal = "Unable to find " + BLUEPRINTS_KEY + " in JNDI";
			log.log(Level.SEVERE,fatal,ex);
			// The context is closed here because the later finally block is not reached on this
			// path; each early exit has to release it itself.
			closeResources(ic);
			throw new BackBeatException(
					fatal,ex);
			
		}
		try
		{
			blueprintsStream = new FileInputStream(
					blueprintsFileName);
		}
		catch (final IOException ioe)
		{
			final String fatal = "Unable to open the blueprints file named '"
				+ blueprintsFileName + "'";
			log.log(Level.SEVERE,fatal,ioe);
			closeResources(ic);
			throw new BackBeatException(
					fatal,
					ioe);
		}
		// The finally block closes both the context and the file stream whether or not the Monk is
		// built, so createMonk gets its only chance to read the stream here.
		try
		{
			this.transcriber = Monk.createMonk(
					blueprintsStream);
		}
		catch (final MonkException ofe)
		{
			final String fatal = "Ill-formed blueprints file";
			log.log(Level.SEVERE,fatal,ofe);
			throw new BackBeatException(
					fatal,ofe);
		}
		finally
		{
			closeResources(ic);
			if (blueprintsStream != null)
			{
				try {blueprintsStream.close();}
				catch (final Throwable eatIt) {}
			}
		}
	}

	/**
	 * Transcribes a Document or an XML String into an entity.
	 * @return the entity, or null for a null pk
	 */
	@Override
	public Object retrieve(
			final Object pk) throws RetrieverException
	{
		// A null key is treated as nothing to transcribe rather than as an error, so callers get
		// null back instead of an exception.
		if (null == pk)
		{
			final String warn = "null PK, therefore returning null entity";
			log.warning(warn);
			return null;
		}
		
		Object answer = null;
		
		// A Document goes straight to the Monk, while a String is first wrapped as a byte stream
		// for the Monk's stream-taking create.
		if (pk instanceof Document)
		{
			final Document doc = (Document)pk;
			try
			{
				answer = this.transcriber.create(
						doc);
				return answer;
			}
			catch (final MonkException ofe)
			{
				final String err = "Unable to transcribe Document";
				log.log(Level.SEVERE,err,
						ofe);
				throw new RetrieverException(
						err,ofe);
			}
		}
		else if (pk instanceof String)
		{
			// The text goes to the parser as UTF-8, which it reads when no other encoding is declared.
			final InputStream docStream = new ByteArrayInputStream(
					((String)pk).getBytes(StandardCharsets.UTF_8));
			try
			{
				answer = this.transcriber.create(
						docStream);
				return answer;
			}
			catch (final MonkException ofe)
			{
				final String err = 
					"Unable to transcribe String "
					+ (String)pk;
				log.log(Level.SEVERE,err,ofe);
				throw new RetrieverException(
						err,ofe);
			}
			finally
			{
				if (null != docStream)
				{
					try {docStream.close();}
					catch (final Throwable eatIt) {}
				}
			}
		}
		// Reached only when pk is neither a Document nor a String, since both branches return or
		// throw. For example, an Integer key produces the message "Unable to process PKs of type
		// java.lang.Integer".
		final String err =
			"Unable to process PKs of type "
			+ pk.getClass().getName();
		log.log(Level.SEVERE,err);
		throw new RetrieverException(err);
	}
}
