/*
 * Supplies a sample object holding a cusip, an integer id and a list of strings, and a main that
 * looks up its getCusip and getID methods by reflection, builds a PrimaryKey from those getters
 * for each of two objects, and prints whether the first key equals itself.
 */
package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Collection;

public class TestPrimaryKey
  implements Cloneable
{
  public Object clone()
  {
    TestPrimaryKey newOne = new TestPrimaryKey(getCusip(), getID().intValue());
    // Copying the strings into the new object's own list keeps the two lists apart: after main's
    // adds, obj1 holds Strings 1, 2 and 4, and obj3 holds Strings 1, 2 and 3.
    newOne.strings.addAll(strings);
    return newOne;
  }
  
  private Collection strings = new ArrayList();
  
  private String cusip = null;
  public String getCusip() { return cusip; }

  private Integer id = null;
  public Integer getID() { return id; }

  public TestPrimaryKey(String inCusip, int inID)
  {
    cusip = inCusip;
    id = new Integer(inID);
  }

  /**
   * Builds primary keys from the getCusip and getID getters for two
   * sample objects and compares one of them with itself.
   */
  public static void main(String[] argv)
  {
    Collection getters = new ArrayList(2);
    try
    {
      getters.add(TestPrimaryKey.class.getMethod("getCusip", (Class[])null));
      getters.add(TestPrimaryKey.class.getMethod("getID", (Class[])null));
    }
    catch (NoSuchMethodException nsme)
    {
      System.err.println("NSME:  " + nsme);
      // A missing getter ends the run with status -1; an AggregationException from building a
      // PrimaryKey ends it with status -2.
      System.exit(-1);
    }

    TestPrimaryKey obj1 = new TestPrimaryKey("00112233", 100);
    obj1.strings.add("String 1");
    obj1.strings.add("String 2");
    TestPrimaryKey obj3 = (TestPrimaryKey)obj1.clone();
    obj3.strings.add("String 3");
    obj1.strings.add("String 4");

    TestPrimaryKey obj2 = new TestPrimaryKey("33445566", 200);

    try
    {
      PrimaryKey pk1 = new PrimaryKey(obj1, getters);
      PrimaryKey pk2 = new PrimaryKey(obj2, getters);
      System.out.println("obj1 == obj1 ? " + pk1.equals(pk1));
    }
    catch (AggregationException ae)
    {
      System.err.println("ae:  " + ae);
      System.exit(-2);
    }
  }
}
