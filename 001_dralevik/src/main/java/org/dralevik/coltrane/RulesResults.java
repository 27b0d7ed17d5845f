/*
 * Records the outcome of firing rules as a tree. Each node holds a failed flag, a fatal flag,
 * messages, an optional target label and deciding rule, and one child per rule fired beneath it.
 * RuleSet.fire and RulesManager build the tree and set the flags on the parent node. toString and
 * isValid walk the whole tree recursively, so a failure deep in a child still reaches the root.
 */
package org.dralevik.coltrane;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A simple hierarchical data structure which catches the results from a firing off
 * of a RulesManager's rules.
 *
 */
public class RulesResults <T, RuleType>
{
  /**
   * The entity which the rules are being evaluated with respect to.
   * 
   */
  private T                         context                                       = null;
  
  public T getContext () { return context; }
  public void setContext (T newContext) { context = newContext; }
  
  /**
   * The rule for this node in the hierarchy.
   * 
   */
  private RuleType                        rule                                          = null;
  
  /**
   * Was this rule / ruleset fatal?
   * 
   */
  private boolean                   fatal                                         = false;
  
  /**
   * Any messages that this rule might have to pass along.
   * 
   */
  private Collection                messages                                      = new ArrayList();
  
  /**
   * Did this rule or ruleset fail?
   * 
   */
  private boolean                   failed                                        = false;
  
  /**
   * Whatever the rule is evaluating / testing.
   * 
   */
  private String                    target                                        = null;
  
  // Begin sub RulesResults
  private Collection                children                                      = new ArrayList();

  public Collection getChildren()
  {
    return children;
  }

  public void setChildren( Collection aChildren )
  {
    children = aChildren;
  }

  // Convenience method
  public void addChild( RulesResults newKid )
  {
    // Only this path links the child back to its parent; children added straight into
    // getChildren(), as RulesManager does, keep a null parent.
    newKid.setParent(this);
    getChildren().add( newKid );
  }

  private RulesResults              parent;

  public RulesResults getParent()
  {
    return parent;
  }

  public void setParent( RulesResults aParent )
  {
    parent = aParent;
  }
  // End sub RulesResults

  public void setRule( RuleType rule )
  {
    // RuleSet.fire sets this from the first succeeding child's result when its set type stops at
    // the first success.
    this.rule = rule;
  }

  public boolean getFatal()
  {
    return fatal;
  }

  /**
   * Reads the same flag as getFatal; RulesManager checks it after each rule and stops firing once
   * it is true.
   */
  public boolean isFatal()
  {
    return getFatal();
  }

  public void setFatal( boolean aFatal )
  {
    fatal = aFatal;
  }

  public RuleType getRule()
  {
    return rule;
  }

  public Collection getMessages()
  {
    return messages;
  }

  public void addMessage( String inMessage )
  {
    getMessages().add(inMessage);
  }

  public void setMessages( Collection aMessages )
  {
    messages = aMessages;
  }

  public boolean getFailed()
  {
    return failed;
  }

  public void setFailed( boolean aFailed )
  {
    failed = aFailed;
  }

  public String getTarget()
  {
    return target;
  }

  public void setTarget( String aTarget )
  {
    target = aTarget;
  }
  
  public String toString()
  {
    StringBuffer               answer = new StringBuffer();

    // Only failed nodes print their own line; a failed node with no target and the message "No
    // rules defined" prints "<no Row ID>:Failed?  true:Fatal?  false:No rules defined" and then
    // two newlines.
    if (getFailed())
      {
        answer.append((getTarget() == null
                            ? "<no Row ID>"
                            : getTarget()) +
                      ":Failed?  " + getFailed() + 
                      ":Fatal?  " + isFatal() +
                      ":");
        if (getMessages() != null &&
            getMessages().size() != 0)
          {
            for (Iterator msgIter = getMessages().iterator();
                 msgIter.hasNext(); )
              {
                String             currMsg = (String)msgIter.next();
                answer.append(currMsg + "\n");
              }
          }
        else answer.append("Messages:  None");
        
        answer.append("\n");
      }

    // Children are printed even when this node passed, so a failing rule nested under a passing
    // set still appears.
    if (getChildren() != null &&
        getChildren().size() > 0)
      {
        for (Iterator childIter = getChildren().iterator();
             childIter.hasNext(); )
          {
            RulesResults           currChild = (RulesResults)childIter.next();
            answer.append(currChild.toString());
          }
      }

    return answer.toString();
  } // toString()

  public boolean isValid()
  {
    boolean                    returnStatus = true;

    // A node's own flag is not enough, because under EVALUATE_ALL_ALWAYS a set is marked not
    // failed even when a child failed, so the loop below still makes isValid false.
    if (getFailed())
      {
        returnStatus = false;
      }
    else if (getChildren() != null &&
             getChildren().size() > 0)
      {
        for (Iterator childIter = getChildren().iterator();
             childIter.hasNext(); )
          {
            RulesResults           currChild = (RulesResults)childIter.next();

            returnStatus &= currChild.isValid();

            // Returns at the first invalid child without visiting the rest; the fatal flag plays
            // no part.
            if (!returnStatus) return returnStatus;
          }
      }

    return returnStatus;
  }
} // RulesResults
