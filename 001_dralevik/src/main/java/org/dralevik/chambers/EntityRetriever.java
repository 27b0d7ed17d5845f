package org.dralevik.chambers;

/**
 * Retrieves an object for a given key.
 */
public interface EntityRetriever
{
	/**
	 * @param pk
	 * @return the retrieved object
	 * @throws RetrieverException
	 */
	Object retrieve(
			final Object pk)
		throws RetrieverException;
}
