package org.dralevik.coltrane;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;

/**
 * <p>The RulesManager is designed to verify that a given object
 * is in an "ok" state by firing the rules configured for its class
 * against it.</p>
 *
 */
public abstract class RulesManager
{
  /**
   * The log we'll use for this class and all of its subclasses.
   * 
   */
  private static final Logger       log                                           = Logger.getLogger("org.dralevik.coltrane");
  
  // Begin has-many Rule
  private Map<Class, Collection<Rule>>  rules                                      = new HashMap<Class, Collection<Rule>>();

  /**
   * Keys are Class objects matched exactly against an object's runtime class, so rules registered
   * for a superclass or interface are not found for subclasses.
   */
  public Map getRules()
  {
    return rules;
  }

  public void setRules( Map aRules )
  {
    rules = aRules;
  }

  /**
   * Key for attributeRules; equals and hashCode compare both names, and both must be non-null or
   * they throw NullPointerException.
   */
  public class AttributeName
  {
    private String attributeName;
    private String className;

    public  AttributeName( String inAttributeName, String inClassName )
    {
      attributeName = inAttributeName;
      className = inClassName;
    }

    public String getAttributeName()
    {
      return attributeName;
    }

    public void setAttributeName( String aAttributeName )
    {
      attributeName = aAttributeName;
    }

    public String getClassName()
    {
      return className;
    }

    public void setClassName( String aClassName )
    {
      className = aClassName;
    }

    public boolean equals( Object inRHS )
    {
      try
        {
          // A non-AttributeName argument makes the cast throw, which is reported as not equal; a
          // null argument casts fine but then fails with NullPointerException.
          AttributeName rhs = (AttributeName)inRHS;
          return getAttributeName().equals(rhs.getAttributeName()) &&
                 getClassName().equals(rhs.getClassName());
        }
      catch (ClassCastException cce)
        {
          return false;
        }
    }

    public int hashCode()
    {
      // XOR of the two hashes: swapping the attribute and class strings yields the same hash,
      // which equals still tells apart.
      return getAttributeName().hashCode() ^
             getClassName().hashCode();
    }
  } // class AttributeName

  private Map                       attributeRules                                = new HashMap();

  public Map getAttributeRules()
  {
    return attributeRules;
  }

  public void setAttributeRules( Map aAttributeRules )
  {
    attributeRules = aAttributeRules;
  }

  private Map                       operationRules                                = new HashMap();

  public Map getOperationRules()
  {
    return operationRules;
  }

  public void setOperationRules( Map aOperationRules )
  {
    operationRules = aOperationRules;
  }

  /**
   * Blocks construction without a rules file; subclasses must use the String constructor.
   */
  private RulesManager() {};

  /**
   * Creates a new rules manager and defines the rules associated with it
   * from the resource named rulesBaseFileName.
   * 
   * @param rulesBaseFileName the resource, relative to this class, holding the rules.
   */
  protected RulesManager (String rulesBaseFileName)
    throws IllegalStateException
    {
      InputStream               myRulesBase = null;
      InputStream               coltraneBlueprintsStream = null;
      final String              BLUEPRINTS_NAME = "coltrane-blueprints.xml";
      Class                     thisClass = getClass();

      try
        {
          // The rules file is resolved relative to the concrete subclass, while the blueprints
          // below are resolved relative to RulesManager itself.
          myRulesBase = thisClass.getResourceAsStream(rulesBaseFileName);
          coltraneBlueprintsStream
            = RulesManager
                .class
                .getResourceAsStream(BLUEPRINTS_NAME);

          // Only the blueprints stream is checked here; a missing rules file leaves myRulesBase
          // null and it is passed on to monk.create as is.
          if (coltraneBlueprintsStream == null)
            {
              String             err = "Unable to find file \""
                                     + BLUEPRINTS_NAME
                                     + "\" within the jar/zip/directory"
                                     + " containing the \""
                                     + thisClass.getName()
                                     + "\" class.";
              log.log(Level.SEVERE, err);
              throw new IllegalStateException(err);
            }

          Monk                   monk = Monk.createMonk(coltraneBlueprintsStream);
          Collection<RuleSet>    ruleSets = ((Rules)monk.create(myRulesBase)).getRuleSets();

          for (RuleSet currSet : ruleSets)
            {
              // Each set's target must be a fully qualified class name string, or the cast or the
              // class lookup fails.
              String             targetName = (String)currSet.getTarget();
              // Only ClassRuleSet entries are accepted; any other rule set type aborts the whole
              // load.
              if (currSet instanceof ClassRuleSet)
                {
                  // The set itself is registered, so that its policy decides how its rules fire.
                  Collection<Rule>   currRules = Collections.singletonList((Rule)currSet);
                  try
                    {
                      Class          target = Class.forName(targetName);
                      // A later set naming the same class replaces the earlier one's rules rather
                      // than merging with them.
                      rules.put(target, currRules);
                    }
                  catch (ClassNotFoundException CNFE)
                    {
                      String         err = "unable to load class \""
                                         + targetName
                                         + "\"";
                      log.log(Level.SEVERE, err, CNFE);
                      throw new IllegalStateException(err, CNFE);
                    }
                }
              else
                {
                  String             err = "RulesManager does not currently "
                                         + "support rules targeted towards "
                                         + targetName;
                  
                  log.log(Level.SEVERE, err);
                  throw new IllegalStateException(err);
                }
            }
        }
      catch (MonkException e)
        {
          String                   err = "MonkException in <init>";
          log.log(Level.SEVERE, err, e);
          throw new IllegalStateException(err, e);
        }
      finally
        {
          // Both streams are closed on every path, including the IllegalStateException paths;
          // close errors are ignored so they cannot hide the original failure.
          if (myRulesBase != null)
            try { myRulesBase.close(); } catch (Throwable eatIt) { /*empty*/ }

          if (coltraneBlueprintsStream != null)
            try { coltraneBlueprintsStream.close(); } catch (Throwable eatIt) { /*empty*/ };
        }
    }

  /**
   * Fire all of the rules registered for the class of
   * <strong>inContext</strong> against it, stopping at the first fatal
   * result.  The return type on this method is a
   * <strong>RulesResults</strong>.
   * 
   * @param inContext the entity to verify the rules against.
   * @return a hierarchical tree which describes all of the rule breakage,
   * if any.
   * @throws RulesException if there is some sort of error implementing
   * or using the rules.  In general, this is bad, and you really don't want
   * to see this thrown.
   * 
   */
  public RulesResults fire( Object inContext )
    throws RulesException
    {
      // A null context is rejected here, unlike getRules(Class), which just returns null.
      if (inContext == null)
        {
          throw new RulesException("RulesManager.fire:  Error:  "
                                       + "inContext is null");
        }

      RulesResults               myResults = new RulesResults();

      Class                      contextClass = inContext.getClass();
      // No rules for the class yields an empty result whose fatal flag stays at its default false.
      Collection                 pertinentRules = getRules(contextClass);

      if (pertinentRules != null)
        {
          for (Iterator rulesIter = pertinentRules.iterator();
               rulesIter.hasNext(); )
            {
              Rule               currRule = (Rule)rulesIter.next();
              RulesResults       currResults = currRule.fire(inContext);

              myResults.getChildren().add(currResults);

              // Only fatal results stop the loop; non-fatal failures are recorded and firing goes
              // on.
              if (currResults.isFatal())
                {
                  myResults.setFatal(true);
                  return myResults;
                }
            } // for all rules for this class

          myResults.setFatal(false);
        }

      return myResults;
    } // fire(inContext)

  /**
   * Get all of the validations which apply to a class.
   * 
   * @param inClass the type of object whose rules get returned
   * @return the Collection of all class-level rules to apply to inClass.
   * 
   */
  public Collection getRules( Class inClass )
    {
      // Returning null here means callers treat a null class the same as a class with no rules.
      if (inClass == null)
        return null;

      return (Collection)getRules().get(inClass);
    }

  /**
   * Fire a set of rules against a named attribute value.
   * 
   * @throws RulesException if there is some sort of error implementing
   * or using the rules.  In general, this is bad, and you really don't want to
   * see this thrown.
   * 
   */
  public RulesResults fireByAttributeName (String inAttributeName,
                                           String inClassName,
                                           Object inAttributeValue)
    throws RulesException
    {
      if (inAttributeName == null)
        {
          throw new RulesException("RulesManager.fireByAttributeName:  Error:  "
                                       + "inAttributeName is null");
        }
      if (inClassName == null)
        {
          throw new RulesException("RulesManager.fireByAttributeName:  Error:  "
                                       + "inClassName is null");
        }

      RulesResults               myResults = new RulesResults();
      // Nothing in this class fills attributeRules, so this finds rules only if they were put
      // there through setAttributeRules or getAttributeRules.
      Collection                 pertinentRules = getRulesForAttributeByName(inAttributeName,
                                              inClassName);

      if (pertinentRules != null)
        {
          for (Iterator rulesIter = pertinentRules.iterator();
               rulesIter.hasNext(); )
            {
              Rule               currRule = (Rule)rulesIter.next();
              // The attribute value may be null; it is passed to each rule unchecked.
              RulesResults       currResults = currRule.fire(inAttributeValue);

              myResults.getChildren().add(currResults);

              if (currResults.isFatal())
                {
                  myResults.setFatal(true);
                  return myResults;
                }
            } // for

          myResults.setFatal(false);
        }

      return myResults;
    } // fireByAttributeName

  /**
   * Fire a set of rules against an operation.  Not implemented; always
   * returns null.
   * 
   * @throws RulesException if there is some sort of error implementing
   * or using the rules.
   * 
   */
  public RulesResults fireByOperation( Method inOperation )
    throws RulesException
    {
      return null;
    }

  /**
   * Fire a set of rules against an attribute.  Not implemented; always
   * returns null.
   * 
   * @throws RulesException if there is some sort of error implementing
   * or using the rules.
   * 
   */
  public RulesResults fireByAttribute( Field inAttribute )
    throws RulesException
    {
      return null;
    }

  /**
   * Get all of the validations pertaining to the named attribute of the
   * named class.
   * 
   * @param inAttributeName the attribute whose rules are desired.
   * @param inClassName name of the class that the desired attribute
   * rules belong to.
   * @return a Collection of rules that should be run against the given 
   * named attribute
   */
  public Collection getRulesForAttributeByName(String inAttributeName, 
                                                 String inClassName)
    {
      if (inAttributeName == null)
        return null;

      if (inClassName == null)
        return null;

      AttributeName              key = new AttributeName(inAttributeName, inClassName);

      return (Collection)getAttributeRules().get(key);
    }
}
