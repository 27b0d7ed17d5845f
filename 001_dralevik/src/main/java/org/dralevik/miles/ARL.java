package org.dralevik.miles;

/**
 * <p/>
 * An <code>ARL</code> instance holds an <i>aggregation resource locator</i>.
 * There are several different ways that ARLs can be represented textually.  For example:
 * <ul>
 * <li><font size=-1><tt>Accounting,group=engineering</tt></font></li>
 * <li><font size=-1><tt>msp://localhost/Accounting,group=engineering</tt></font></li>
 * </ul>
 */
public class ARL
{
  //// private members /////
  private String fullARL = null;
  /**
   * Never assigned: the constructor ignores its argument, so root stays null.
   */
  private Range root = null;

  //// public static methods /////

  /**
   * <p/>
   * Factory method for creating ARL instances.
   * </p>
   *
   * @param topLevel the top-level Range in the Range hierarchy.
   */
  public static ARL createARL( Range topLevel )
  {
    ARL answer = new ARL( topLevel );
    return answer;
  }

  //// constructor(s) ////
  private ARL( Range topLevel )
  {
  }

  //// public methods ////
  public String find( String query )
  {
    // Always returns null whatever the query.
    return null;
  }

}
