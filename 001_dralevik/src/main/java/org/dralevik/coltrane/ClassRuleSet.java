package org.dralevik.coltrane;

/**
 * A <em>class rule set</em> is a set of rules which all apply to a given class.  An object's
 * <em>class rule set</em> is selected by looking at the object's Class, and every rule in it is
 * run in order to make sure that the object is legal per the rules.
 * 
 */
public class ClassRuleSet extends RuleSet
{
  // empty
}
