package org.dralevik.ejb;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dralevik.backbeat.supplier.LocalSessionSupplierHome;
import org.dralevik.chambers.EJBQLActivator;
import org.dralevik.chambers.EntityFactoryLocal;
import org.dralevik.chambers.EntityFactoryLocalHome;
import org.dralevik.miles.ActivatorFactory;
import org.dralevik.miles.DN;
import org.junit.BeforeClass;
import org.junit.Test;

/** The retrievers that reach the database, and the DN-to-EJB-QL activator. */
public class EntityRetrievalTest
{
    @BeforeClass
    public static void seed() throws Exception
    {
        // Midnight of 2 January 2010 in the default time zone, plus one hour (3,600,000 ms).
        long jan2 = new SimpleDateFormat("MM/dd/yyyy").parse("01/02/2010").getTime() + 3600000;
        // Exactly one day later (86,400,000 ms): 01:00 on Sunday 3 January.
        long jan3 = jan2 + 86400000;
        ((Seeding)Container.context().lookup("java:global/dralevik/dralevik/Seeder!" + Seeding.class.getName())).seed(
            new Reading(1, "A1", "94609", jan2, 10), new Reading(2, "B2", "94610", jan2, 20),
            new Reading(3, "C3", "94611", jan2, 30), new Reading(4, "D4", "94609", jan3, 40));
    }

    private static Object supply(String bean, String request) throws Exception
    {
        // A new session bean from the local home on each call.
        return ((LocalSessionSupplierHome)Container.lookup(bean, LocalSessionSupplierHome.class)).create().acquireInformation(request);
    }

    private static List<Integer> values(Collection readings)
    {
        List<Integer> answer = new ArrayList<Integer>();
        for (Object reading : readings) answer.add(((Reading)reading).getValue());
        // Sorted so the order rows come back in does not matter.
        answer.sort(null);
        return answer;
    }

    @Test
    public void ejbQlQueriesReturnTheMatchingRows() throws Exception
    {
        // Readings 1 and 4 have zip 94609.
        assertEquals(List.of(10, 40), values((Collection)supply("QuerySupplier", "SELECT r FROM Reading r WHERE r.zip = '94609'")));
    }

    @Test
    public void entityFactoryRunsEjbQlQueries() throws Exception
    {
        EntityFactoryLocal factory = ((EntityFactoryLocalHome)Container.lookup("EntityFactory", EntityFactoryLocalHome.class))
            .create(Container.resource("blueprints.xml"));
        assertEquals(List.of(20), values(factory.dynaQuery("SELECT r FROM Reading r WHERE r.zip = '94610'")));
    }

    @Test
    public void entitiesAreFoundByTheConfiguredFinder() throws Exception
    {
        // Both find by code with findByCode, ReadingSupplier through its request retriever and
        // IdSupplier through its inbound transformer.
        assertEquals(20, ((ReadingLocal)supply("ReadingSupplier", "B2")).getValue());
        assertEquals(30, ((ReadingLocal)supply("IdSupplier", "C3")).getValue());
    }

    @Test
    public void aDnBecomesAnEjbQlQueryOverTheSubjectsAnnotatedGetters() throws Exception
    {
        EJBQLActivator activator = (EJBQLActivator)ActivatorFactory.create(EJBQLActivator.class.getName(), Reading.class);
        // The placeholders take the conditions the DN gives.
        activator.setBaseQuery("SELECT r FROM Reading r WHERE ?0 and ?1");
        activator.setSupplierName("java:global/dralevik/dralevik/QuerySupplier!" + LocalSessionSupplierHome.class.getName());
        // "|" gives alternatives: zip 94609 or 94610 on 2 January gives 10 and 20; reading 4, of 3
        // January, is left out.
        assertEquals(List.of(10, 20), values(activator.activate(new DN("zip=94609|94610,day=01/02/2010"))));
        assertEquals(List.of(10), values(activator.activate(new DN("zip=94609,day=01/02/2010"))));
        // a quote in a value is part of the value
        assertEquals(List.of(), values(activator.activate(new DN("zip=9'4609,day=01/02/2010"))));
    }

    @Test
    public void weeksRunSundayToSaturdayInAnyLocale() throws Exception
    {
        java.util.Locale before = java.util.Locale.getDefault();
        // French weeks start on Monday; the activator must still take Sunday 3rd to Saturday 9th,
        // so only reading 4 is in and the three of Saturday 2nd are out.
        java.util.Locale.setDefault(java.util.Locale.FRANCE);
        try {
            EJBQLActivator activator = (EJBQLActivator)ActivatorFactory.create(EJBQLActivator.class.getName(), Reading.class);
            activator.setBaseQuery("SELECT r FROM Reading r WHERE ?0");
            activator.setSupplierName("java:global/dralevik/dralevik/QuerySupplier!" + LocalSessionSupplierHome.class.getName());
            // Wednesday 6 January 2010: the week of Sunday the 3rd
            assertEquals(List.of(40), values(activator.activate(new DN("week=01/06/2010"))));
        } finally {
            java.util.Locale.setDefault(before);
        }
    }
}
