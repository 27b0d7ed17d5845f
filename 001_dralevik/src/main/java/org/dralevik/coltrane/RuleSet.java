package org.dralevik.coltrane;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A <em>rule set</em> is a set of rules which are fired together, stopping or
 * continuing according to the set's behavior type.
 * 
 */
public class RuleSet<T, ConsequenceType, RuleType extends Rule> extends Rule<T, ConsequenceType>
{
  /**
   * The log we'll use for this class and all of its subclasses.
   * 
   */
  private static final Logger       log                                           = Logger.getLogger("org.dralevik.coltrane");
  
  /**
   * Defaults to EVALUATE_UNTIL_ONE_SUCCEEDS, so the no-argument constructor gives
   * "stop at first success" behavior.
   */
  private int                       setType                                       = EVALUATE_UNTIL_ONE_SUCCEEDS;
  
  // Begin rule set type constants
  /**
   * Evaluates each of the rules until it finds one which 
   * succeeds (or, if none of the rules succeed, until it runs out of rules).
   * 
   */
  public final static int           EVALUATE_UNTIL_ONE_SUCCEEDS                   = 0;
  
  /**
   * Evaluates each of the rules until it finds one which
   * fails (or, unless one fails, until it runs out of rules).
   * 
   */
  public final static int           EVALUATE_UNTIL_ONE_FAILS                      = 1;
  
  /**
   * Evaluates each rule, regardless of the success or failure of any other
   * rule in the set.
   * 
   */
  public final static int           EVALUATE_ALL_ALWAYS                           = 2;
  // End rule set type constants
  
  private Object target;

  // Begin Rules
  private Collection<RuleType>      rules                                         = new ArrayList<RuleType>();

  public RuleSet() {}
  /**
   * Only the three EVALUATE_ constants are accepted; any other value aborts construction.
   */
  public RuleSet (int behavior)
    {
      if ((behavior != EVALUATE_UNTIL_ONE_SUCCEEDS) &&
          (behavior != EVALUATE_UNTIL_ONE_FAILS) &&
          (behavior != EVALUATE_ALL_ALWAYS))
        {
          String                     err = "Unknown rule set behavior type "
                                         + "\""
                                         + behavior
                                         + "\".  "
                                         + "Acceptable values are "
                                         + "\""
                                         + EVALUATE_UNTIL_ONE_SUCCEEDS
                                         + " (stop evaluating rules as soon "
                                         + "as one succeeds), "
                                         + EVALUATE_UNTIL_ONE_FAILS
                                         + " (stop evaluating rules as soon "
                                         + "as one fails), and "
                                         + EVALUATE_ALL_ALWAYS
                                         + " (always evaluate all of the rules, "
                                         + "regardless of the success or failure "
                                         + "of any one rule).";

          log.log(Level.SEVERE, err);
          
          throw new IllegalStateException(err);
        }
      
      setType = behavior;
    }
  
  /**
   * With EVALUATE_UNTIL_ONE_FAILS or EVALUATE_UNTIL_ONE_SUCCEEDS the loop stops early, so later
   * rules are not fired and get no child result.
   */
  public RulesResults fire (T context)
    {
      RulesResults               inToto = new RulesResults();
      Collection<RuleType>       myRules = getRules();

      // An empty or null rule list counts as a non-fatal failure rather than a vacuous success.
      if ((null == myRules) || myRules.size() == 0)
        {
          String                 message = "No rules defined";
          
          inToto.addMessage(message);
          inToto.setFailed(true);
          inToto.setFatal(false);
          
          return inToto;
        }

      boolean                    atLeastOneSucceeded = false;
      
      // Code to implement the rule type
      for (Rule rule : myRules)
        {
          // Every fired rule's result is attached as a child before the stop check, so the
          // stopping rule's result is always present in the tree.
          RulesResults           result = rule.fire(context);
          // Add the rule's result
          inToto.addChild(result);
          // Was the result a failure?
          if (result.getFailed() &&
              (setType == EVALUATE_UNTIL_ONE_FAILS))
            {
              inToto.setFailed(true);
              return inToto;
            }
          else if (!result.getFailed())
            {
              atLeastOneSucceeded = true;
              // The winning rule is copied up to the set's result so callers can see which rule
              // satisfied the set.
              if (setType == EVALUATE_UNTIL_ONE_SUCCEEDS)
                {
                  inToto.setFailed(false);
                  inToto.setRule(result.getRule());
                  
                  return inToto;
                }
            }
        }

      // For EVALUATE_UNTIL_ONE_FAILS and EVALUATE_ALL_ALWAYS reaching this point means success;
      // under EVALUATE_ALL_ALWAYS individual failures show only in the children, not in this flag.
      if ((setType == EVALUATE_UNTIL_ONE_SUCCEEDS) &&
          !atLeastOneSucceeded)
        {
          inToto.setFailed(true);
          inToto.addMessage("No Rules Succeeded");
        }
      else
        inToto.setFailed(false);

      return inToto;
    }
  
  /**
   * Sets the behavior type, one of the EVALUATE_ constants.
   */
  public void setType( Integer behavior )
  {
    setType = behavior;
  }

  public Object getTarget()
  {
    return target;
  }

  public void setTarget( Object aTarget )
  {
    target = aTarget;
  }

  public Collection<RuleType> getRules()
  {
    return rules;
  }

  public void setRules( Collection<RuleType> aRules )
  {
    rules = aRules;
  }

  /**
   * Always returns null; setRule appends instead of replacing, so this pair behaves as an adder
   * for configuration code, not a property.
   */
  public Rule getRule() { return null; }
  public void setRule (RuleType inRule) { getRules().add(inRule); }
  // End Rules

  public void addRule (RuleType inRule)
    {
      getRules().add(inRule);
    }
}
