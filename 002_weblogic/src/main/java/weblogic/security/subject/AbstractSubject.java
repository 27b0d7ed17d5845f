package weblogic.security.subject;

/**
 * An identity as the subject manager keeps it.
 */
public abstract class AbstractSubject
{
}
