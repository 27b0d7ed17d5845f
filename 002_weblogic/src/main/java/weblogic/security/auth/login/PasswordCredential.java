package weblogic.security.auth.login;

/**
 * A user name and password held as a credential of a JAAS Subject.
 */
public class PasswordCredential
{
  private final String username;
  /**
   * Held as a String, so the password stays in memory until the object is collected.
   */
  private final String password;

  public PasswordCredential(String username, String password)
  {
    this.username = username;
    this.password = password;
  }

  public String getUsername()
  {
    return username;
  }

  public String getPassword()
  {
    return password;
  }
}
