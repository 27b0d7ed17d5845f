package org.dralevik.monk;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/*  ------------------------------------------------------ 
    Builder.java

    purpose: represent a Builder used when building an object

 */

public class Builder {

  private String targetName;
  public String getTargetName () { return targetName; }
  public void setTargetName (String aTargetName) { targetName = aTargetName; }

  private String factoryMethodName = null;
  public String getFactoryMethodName () { return factoryMethodName; }
  public void setFactoryMethodName (String aFactoryMethodName) {
    factoryMethodName = aFactoryMethodName; }

  private Object target;
  private String ctor = "false";
  private boolean isDeferred = false;
  private boolean abstractFactoryClass = false;

  public boolean getAbstractFactoryClass() {return abstractFactoryClass;}
  public void setAbstractFactoryClass(boolean aAbstractFactoryClass) {
    abstractFactoryClass = aAbstractFactoryClass; }

  private boolean staticMethod = false;

  public boolean getStaticMethod() {return staticMethod;}
  public void setStaticMethod(boolean aStaticMethod) {
    staticMethod = aStaticMethod; }


  private Method factoryMethod;
  public Method getFactoryMethod () { return factoryMethod; }
  public void setFactoryMethod (Method aFactoryMethod) {
    factoryMethod = aFactoryMethod; }


  public Builder () {}

  private Collection formalArguments = new ArrayList();
  public Collection getFormalArguments () { return formalArguments; }
  public void setFormalArguments (Collection aFormalArguments) {
    formalArguments = aFormalArguments; }

  /**
     Return the Java Class of each argument in the order
     it appears in Builder.getFormalArguments().
   */
  public Class[] getFormalArgumentClasses() {

    Collection args = getFormalArguments();
    // Null formal arguments give a null array, which getMethod treats as a method with no
    // parameters.
    if (null==args) return null;
    Class[] answer = new Class[args.size()];
    if (0==args.size()) return answer;
    int idx = 0;
    for (Iterator argIter = args.iterator();argIter.hasNext();) {

      Attribute currArg = (Attribute) argIter.next();
      // Order follows the collection's iterator, so the arguments must be stored in the declared
      // parameter order.
      answer[idx++]=currArg.getJavaClass();
    } // end of for argIter
    
    return answer;

  } // end of getFormalArgumentClasses

  /**
     Tells us whether the passed in inArgName is a formal argument
     of the current builder.

     <p>
     Note that this implementation is not optimized in any way.

     @return true if inArgName is a formal argument; false otherwise.
   */
  public boolean isFormalArgument(String inArgName) {
    Collection args = getFormalArguments();
    for (Iterator argIter = args.iterator();argIter.hasNext();) {
      Attribute currAttribute = (Attribute) argIter.next();
      if (null!=currAttribute.getXmlName() &&
      currAttribute.getXmlName().equals(inArgName)) {
        return true; }
    } // for (argIter)
    return false;
  } // end of isFormalArgument


  public Object getTarget () { return target; }
  public void setTarget (Object aTarget) { target = aTarget; }

  public boolean isCtor () {return ctor.equalsIgnoreCase("true"); }
  public String getIsCtor () {return ctor; }
  public void setIsCtor (String inValue) {ctor = inValue; }

  public String getDeferred() {return (isDeferred ? "True" : "False"); }

  /**
   * Only these exact spellings count as true; "TRUE", "Y " or null all give false.
   */
  public void setDeferred(String inNewValue) {

    if (// we think these mean TRUE
	"Y".equals(inNewValue) ||
	"y".equals(inNewValue) ||
	"1".equals(inNewValue) ||
	"T".equals(inNewValue) ||
	"T".equals(inNewValue) ||
	"True".equals(inNewValue) ||
	"true".equals(inNewValue) ||
	"Yes".equals(inNewValue) ||
	"yes".equals(inNewValue)
	)
      {
	isDeferred=true;
      }
    else {
      // --- we take anything else to say FALSE
	isDeferred=false;
    }
  }

  /**
     <p>
     Resolve the method handle from the factory method name in the Builder.
     <p>
     If the factory method name starts with &quot;../&quot;, each &quot;..&quot;
     element takes a parent object from the context stack (while it is not empty)
     and the last element names the method to look up on the last parent taken.
     Otherwise the method is looked up on the target collaborator.
     <p>
     The context stack is restored before returning.
     <p>
     @return the method handle for the execution context, or null if no such method
     handle could be found.

     @throws MonkException If the factory method name refers to parent objects but
     no parent object could be taken from the context stack.

     @param contextStack A Stack of context objects as produced by a previously run create() method.

   */
  public Method getFactoryMethod(Stack contextStack) throws MonkException {
    Object context = null;
    String baseMethodName = null;
    String formalArgName = getFactoryMethodName();
    Vector cache = null;
    // first element has a parent context override?
    if (formalArgName.startsWith("../")) {

      cache = new Vector(contextStack.size());
      StringTokenizer lex = new StringTokenizer(formalArgName,"/");
      String currToken = null;
      while (lex.hasMoreTokens()) {
        currToken = lex.nextToken();
        if (currToken.equals("..") &&
          !contextStack.isEmpty()) {

          context = contextStack.pop();

          // --- we use cache/push to restore the stack
          cache.add(context);

        }

      } // while (lex.

      // Also reached when the stack was already empty, since no ".." could pop anything.
      if (null==context) {

        String err = "factory method '" + formalArgName + " refers to"
        + " non-exist parent object(s)";
        log.log(Level.SEVERE, err);
        throw new MonkException(err);

      } //if (context==null)
      // last token in a targetMethodName specification
      // is the method name
      baseMethodName = currToken;
    } // if topContext
    else { // not topContext
      context = getTarget();
      baseMethodName = formalArgName;
    } // not topContext

    // --- we have an execution context in context; we have a method name

    Method formalArgGetter = null;
    try {
      Class[] formalArgs = getFormalArgumentClasses();

      // --- use the method name defined in the Builder
      // --- handle static methods
      if (getStaticMethod() && context instanceof Class) {

        formalArgGetter = ((Class) context).getMethod(baseMethodName,formalArgs);

      }
      else { // not static

        formalArgGetter = context.getClass().getMethod(baseMethodName,formalArgs);

      } // if static
    } // end of try block
    catch (java.lang.SecurityException ex) {

      String err = "SecurityException when accessing formal arg " + formalArgName;
      log.log(Level.SEVERE,err,ex);

    }
    catch (java.lang.NoSuchMethodException ex) {
      // no such method: formalArgGetter stays null
    }
    finally {
      // --- restore the context stack
      int cacheIdx = (cache == null ? -1 : cache.size()-1);
      // Pushes back from the last popped to the first, so the stack is the same as on entry.
      while (cacheIdx >= 0) {
        contextStack.push(cache.elementAt(cacheIdx--));
      } // while (cacheIdx >= 0)
    } // finally
    return formalArgGetter;

  } // end of getFactoryMethod

  /**
     Fetch the target object of the Builder.
     <p>
     If the target name starts with &quot;../&quot;, one object is taken from the
     context stack for each element of the target name, and the last object taken
     is returned; the context stack is restored afterwards.
     Otherwise the Builder's own target is returned.
     <p>
     @return The target object.

     @throws MonkException If the context stack runs out or no object could be taken from it.

     @param contextStack A Stack of context objects as produced by a previously run create() method.

  */
  public Object getTarget(Stack contextStack) throws MonkException {

    Object context = null;
    String formalArgName = getTargetName();

    Vector cache = null;
    // first element has a parent context override?
    if (formalArgName.startsWith("../")) {

      cache = new Vector(contextStack.size());
      StringTokenizer lex = new StringTokenizer(formalArgName,"/");
      while (lex.hasMoreTokens()) {

        lex.nextToken();
        // Throws with the popped objects pushed back, as the success path restores them.
        if (contextStack.isEmpty()) {

          String err = "Reached the end of the context stack when processing " + formalArgName;
          log.log(Level.SEVERE,err);
          for (int cacheIdx = cache.size()-1; cacheIdx >= 0; cacheIdx--) contextStack.push(cache.elementAt(cacheIdx));
          throw new MonkException(err);

        }
        context = contextStack.pop();
        cache.add(context);

      } // while (lex.

      if (null==context) {

        String err = "factory method '" + formalArgName + " refers to"
        + " non-exist parent object(s)";
        log.log(Level.SEVERE, err);
        throw new MonkException(err);

      } //if (context==null)

      int cacheIdx = (cache == null ? -1 : cache.size()-1);
      while (cacheIdx >= 0) {

        contextStack.push(cache.elementAt(cacheIdx--));

      } // while (cacheIdx >= 0)

      return context;

    } // if topContext
    else { // not topContext

      return getTarget();

    } // not topContext

  } // getTarget(Stack)

  public String getCtor () {return ctor; }
  public void setCtor (String aCtor) {ctor = aCtor; }

  public boolean getIsDeferred () {return isDeferred; }
  public void setIsDeferred (boolean aIsDeferred) {isDeferred = aIsDeferred; }

  private static final Logger log = Logger.getLogger("org.dralevik.monk");

}
