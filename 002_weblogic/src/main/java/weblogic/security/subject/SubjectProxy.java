package weblogic.security.subject;

import javax.security.auth.Subject;

/**
 * An AbstractSubject for a JAAS Subject; ANON stands for no identity.
 */
public class SubjectProxy extends AbstractSubject
{
  /**
   * Holds a null Subject, so getSubject answers null for it.
   */
  public static final SubjectProxy ANON = new SubjectProxy(null);

  private final Subject subject;

  public SubjectProxy(Subject subject)
  {
    this.subject = subject;
  }

  public Subject getSubject()
  {
    return subject;
  }
}
