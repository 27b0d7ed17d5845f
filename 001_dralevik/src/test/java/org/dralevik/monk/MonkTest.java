package org.dralevik.monk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MonkTest
{
    public static class Person
    {
        private String name;
        private Integer age;
        private Person friend;
        private int height;
        public Person() {}
        public Person(String inName) { name = inName; }
        public String getName() { return name; }
        public void setName(String inName) { name = inName; }
        public Integer getAge() { return age; }
        public void setAge(Integer inAge) { age = inAge; }
        public Person getFriend() { return friend; }
        public void setFriend(Person inFriend) { friend = inFriend; }
        public int getHeight() { return height; }
        public void setHeight(int inHeight) { height = inHeight; }
        /**
         * Throws when name is null. There is no setter, so the initial='A' attribute used below is
         * passed over.
         */
        public String getInitial() { return name.substring(0, 1); }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static InputStream xml(String text)
    {
        // Uses the platform default charset; the tests' text is ASCII.
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void objectToXml() throws Exception
    {
        Person ann = new Person("Ann");
        ann.setAge(41);
        ann.setFriend(new Person("Bob"));
        String answer = XMLFactory.createXML(ann);
        // The root element is the class name with dots turned into dashes; the $ stays.
        assertTrue(answer, answer.startsWith("<org-dralevik-monk-MonkTest$Person "));
        assertTrue(answer, answer.contains("name = \"Ann\""));
        assertTrue(answer, answer.contains("age = \"41\""));
        assertTrue(answer, answer.contains("<friend "));
        assertTrue(answer, answer.contains("name = \"Bob\""));

        // markup in a value is escaped, a null member left out, a Long written as a long
        ann.setName("Ann & \"Al\" <x>");
        // The null element of the list is left out of the XML.
        answer = XMLFactory.createXML(java.util.Arrays.asList(ann, null));
        assertTrue(answer, answer.contains("name = \"Ann &amp; &quot;Al&quot; &lt;x&gt;\""));
        // A Long is written as a long-value element.
        assertTrue(XMLFactory.createXML(Long.valueOf(7)), XMLFactory.createXML(Long.valueOf(7)).startsWith("<long-value"));
    }

    @Test
    public void xmlToObjectsByMonkProps() throws Exception
    {
        // meta-name names the class to build for each element, so no blueprints are needed.
        Person ann = (Person)Monk.createMonk().create(xml(
            "<person meta-name='org.dralevik.monk.MonkTest$Person' name='Ann' age='41' height='170' initial='A'>"
            + "<friend meta-name='org.dralevik.monk.MonkTest$Person' name='Bob'/></person>"));
        assertEquals("Ann", ann.getName());
        assertEquals(Integer.valueOf(41), ann.getAge());
        // The text 170 is converted for the primitive int setter.
        assertEquals(170, ann.getHeight());
        assertEquals("Bob", ann.getFriend().getName());
    }

    @Test
    public void xmlToObjectsByBlueprintFile() throws Exception
    {
        File blueprints = tmp.newFile("blueprints.xml");
        try (FileWriter out = new FileWriter(blueprints))
        {
            // The builder calls Person(String) with the name attribute. age is then set through
            // its setter, as the test checks.
            out.write("<blueprints>"
                + "<class-meta-data xml-name='person' subject-name='org.dralevik.monk.MonkTest$Person'>"
                + "<builder target-name='org.dralevik.monk.MonkTest$Person' is-ctor='true' factory-method-name='new'>"
                + "<formal-arguments><attribute xml-name='name' java-class-name='java.lang.String'/></formal-arguments>"
                + "</builder></class-meta-data></blueprints>");
        }
        Monk monk = Monk.createMonk(blueprints.getPath());
        // Only name and age are checked; the nested person is not.
        Person ann = (Person)monk.create(xml("<person name='Ann' age='41'><person name='Bob'/></person>"));
        assertEquals("Ann", ann.getName());
        assertEquals(Integer.valueOf(41), ann.getAge());
    }
}
