package org.dralevik.coltrane;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds {@link RuleSet}s of various flavors.
 * 
 */
public class Rules
{
  // Begin has-many RuleSet
  private Collection                ruleSets                                      = new ArrayList();

  /**
   * Raw collection; setClassRuleSet adds to this list, while getClassRuleSet always returns null.
   */
  public Collection getRuleSets()
  {
    return ruleSets;
  }

  public void setRuleSets( Collection aRuleSets )
  {
    ruleSets = aRuleSets;
  }

  public RuleSet getClassRuleSet() { return null; }
  /**
   * Each call appends another rule set; earlier ones are kept.
   */
  public void setClassRuleSet (RuleSet inRuleSet) { ruleSets.add(inRuleSet); }
  // End has-many RuleSet
}
