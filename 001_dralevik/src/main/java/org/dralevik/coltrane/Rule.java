package org.dralevik.coltrane;

/**
 * T is the type a rule is fired against; ConsequenceType is whatever is run when the rule does not
 * hold.
 */
public abstract class Rule<T, ConsequenceType>
{
  // Begin role consequence
  /**
   * The thing that should be executed if the rule does not hold.
   * 
   */
  protected ConsequenceType               consequence                            = null;
  
  public ConsequenceType getConsequence () { return consequence; }
  public void setConsequence (ConsequenceType newValue) { consequence = newValue; }
  // End role consequence

  private boolean                         failed                                 = false;
  
  /**
   * Human-readable meaning of the rule; may stay null.
   */
  private String                          desc;
  
  /**
   * This flag is separate from the failed flag on the RulesResults that fire returns; RuleSet.fire
   * reads only the result's flag.
   */
  public boolean getFailed()
  {
    return failed;
  }

  public void setFailed( boolean aFailed )
  {
    failed = aFailed;
  }

  /**
   * Describes what this rule means, e.g. "<em>user must be a resident of the United States</em>" or "<em>user must be
   * in possession of a valid credit card</em>".
   * 
   * */
  public String getDesc()
  {
    return desc;
  }

  public void setDesc( String aDesc )
  {
    desc = aDesc;
  } // desc


  /**
   * Fire the rule against the given entity.  The way in which this firing can happen can be radically
   * different depending upon the class which implements Rule.
   */
  public abstract RulesResults fire (T context);

} // Rule
