package org.dralevik.chambers;

import org.dralevik.DralevikException;

/**
 * Converts Dralevik objects into a stored form identified by a key, and back
 * again, so that they can be persisted or passed around (e.g. inside of
 * messages) by their keys.
 *
 */
public interface Passivator<SubjectType>
{
  /**
   * Stores an instance of the given subject into whatever place the implementor 
   * of this interface happens to be storing its subjects, returning a key 
   * which can be used to retrieve the same or a portable instance of the subject
   * from its repository at a later time.
   * 
   * @param inSubject the subject to store.
   * @return the key into the internal repository's storage.
   * @throws DralevikException in the event something goes wrong configuring, locating, or
   * interacting with the underlying repository for storing the subject.
   * 
   */
  public Long    passivate (SubjectType inSubject)
    throws DralevikException;

  /**
   * Given a key into the underlying data repository, retrieve an instance
   * of the class represented by the subject and return it to the caller.  The
   * state of all parent objects and child objects is implementation-dependent; a
   * passivator implementation is allowed to choose whether or not to hydrate
   * a list of children, or initialize the list and populate the children lazily,
   * as requested by the consuming classes.
   * 
   * @param inKey The unique key of the object to be used in the repository.
   * @return the subject matching the given key.
   * @throws DralevikException in the event something goes wrong configuring, locating,
   * or interacting with the underlying repository for storing the subject.
   * 
   */
  public SubjectType activate (Long inKey)
    throws DralevikException;

}
