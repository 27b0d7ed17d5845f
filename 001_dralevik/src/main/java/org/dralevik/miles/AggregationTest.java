/*
 * Builds sample observation objects, files each one into a range tree built from XML definitions,
 * and writes the filled tree back out as XML. main creates 1000 objects with evenly spaced times
 * and cycling principal and category values, then passes them to testXMLAggregation. That method
 * reads a blueprint resource and an aggregation definition file through Monk to get the top-level
 * Range, adds every object to it, and serialises the result with XMLFactory. The getters are the
 * methods an aggregation's reflective getter can call on each member to choose its range.
 */
package org.dralevik.miles;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;
import org.dralevik.monk.XMLFactory;
import org.dralevik.monk.XMLInfoException;

/**
 * Sample domain object whose instances are ordered by observation time.
 */
public class AggregationTest
  implements Comparable
{
  public void setObservationTime( Long observationTime )
  {
    this.observationTime = observationTime;
  }

  public void setObservationType( String observationType )
  {
    this.observationType = observationType;
  }

  public void setObservationSite( String observationSite )
  {
    this.observationSite = observationSite;
  }

  public void setOrganizationName( String organizationName )
  {
    this.organizationName = organizationName;
  }

  public void setPrincipalID( String principalID )
  {
    this.principalID = principalID;
  }

  public void setObservationCategory( String observationCategory )
  {
    this.observationCategory = observationCategory;
  }


  @Override
  public int compareTo( Object inRHS )
  {
    // Any argument that is not an AggregationTest sorts after this object, because -1 is returned
    // whatever its content.
    if( inRHS instanceof AggregationTest )
    {
      AggregationTest rhs = (AggregationTest) inRHS;
      // Delegates to Long.compareTo, so a null observation time on either side throws
      // NullPointerException.
      return this.getObservationTime().compareTo( rhs.getObservationTime() );
    }
    else
    {
      return -1;
    }
  }



  public static void testXMLAggregation( AggregationTest[] portfolio )
  {
    Range topLevel = null;
    InputStream blueprintsStream = null;
    InputStream aggregationsStream = null;

    try
    {
      // The resource is resolved relative to this class's package, so blueprints.xml must sit
      // beside the class on the classpath.
      blueprintsStream = AggregationTest.class.getResourceAsStream( "blueprints.xml" );

      if( blueprintsStream == null )
      {
        System.err.println( "cannot find blueprints file" );

        return;
      }

      // Both streams must stay open until monk.create has consumed them, which is why they are
      // closed only in the finally block.
      aggregationsStream = new FileInputStream( "c:/6thWorkspace/6thServer/config/sixth-aggregation.xml" );

      Monk monk = Monk.createMonk( blueprintsStream );
      // The root object must be a Range, or the cast throws ClassCastException, which none of the
      // catch blocks here handles.
      topLevel = (Range) monk.create( aggregationsStream );


    }
    catch( IOException ioe )
    {
      System.err.println( "IOE:  " + ioe );
      return;
    }
    catch( MonkException ex )
    {
      System.err.println( "ObjectFactoryException:  " + ex );
      return;
    }
    finally
    {
      try
      {
        if( blueprintsStream != null ) blueprintsStream.close();
        if( aggregationsStream != null ) aggregationsStream.close();
      }
      catch( IOException ignored )
      {
        // both are read, or the run ends here
      }
    }


    // lets put these in there
    for( int idx = 0; idx < portfolio.length; idx++ )
    {
      // Each add routes the object through the range tree. When the root is an Aggregation, a
      // member that fits no range is logged and dropped rather than ending the run.
      topLevel.add( portfolio[idx] );
    }


    try
    {
      String answer = XMLFactory.createXML( topLevel );

      try
      {
        // FileOutputStream truncates any existing file at this path before the new XML is written.
        FileOutputStream fos = new FileOutputStream( "c:/tmp/answer.xml" );
        PrintWriter pw = new PrintWriter( fos );
        pw.println( answer );
        pw.flush();
        pw.close();
      }
      catch( IOException ioe )
      {
        System.err.println( "IOE:  " + ioe );
      }
    }
    catch( XMLInfoException ex1 )
    {
      System.err.println( "XMLInfoException:  " + ex1 );
      return;
    }


  }

  private static String[] principals = {
      "alpha", "bravo", "charlie"};

  private static String[] categories = {
      "EDIT", "DEBUG", "VIEW", "BUILD"};

  public static void main( String[] argv )
  {
    DateFormat dateFormat = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss a" );
    Date start = null;
    try
    {
      // A parse failure exits the process with status -1, because every later timestamp is derived
      // from this start time.
      start = dateFormat.parse( "01/01/2005 00:00:00 AM" );
    }
    catch( ParseException ex )
    {
      System.err.println( "ParseException:  " + ex );
      System.exit( -1 );
    }

    AggregationTest[] tests = new AggregationTest[ 1000 ];
    long curr = start.getTime();
    for( int idx = 0; idx < 1000; idx++ )
    {
      tests[ idx ] = new AggregationTest();

      // eight hours later
      curr += 8 * 60 * 60 * (long) 1000;
      // Each step adds 28,800,000 ms. Object 0 therefore lies eight hours after the start, and
      // object 999 lies 8000 hours after it.
      tests[ idx ].setObservationTime( new Long( curr ) );
      tests[ idx ].setOrganizationName( "6th" );
      // Principals cycle every three objects and categories every four. Index 5, for example, gets
      // charlie and DEBUG, and the same pair recurs every 12 objects.
      tests[ idx ].setPrincipalID( principals[ idx % 3 ] );
      tests[ idx ].setObservationCategory( categories[ idx % 4 ] );

    }

    testXMLAggregation( tests );
  }

  /**
   * main never sets observation site or type, so they stay null for the generated objects.
   */
  private Long observationTime = null;
  private String organizationName = null;
  private String principalID = null;
  private String observationCategory = null;
  private String observationSite;
  private String observationType;

  /**
   * Getter for property observationType.
   * @return Value of property observationType.
   */
  public String getObservationType()
  {
    return observationType;
  }

  /**
   * Getter for property observationSite.
   * @return Value of property observationSite.
   */
  public String getObservationSite()
  {
    return observationSite;
  }

  public Long getObservationTime()
  {
    return observationTime;
  }

  public String getOrganizationName()
  {
    return organizationName;
  }

  public String getPrincipalID()
  {
    return principalID;
  }

  public String getObservationCategory()
  {
    return observationCategory;
  }

}
