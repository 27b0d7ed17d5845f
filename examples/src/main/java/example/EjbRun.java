package example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.rmi.PortableRemoteObject;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.openejb.config.ReadDescriptors;
import org.apache.openejb.jee.EjbJar;
import org.apache.openejb.jee.EnterpriseBean;
import org.apache.openejb.jee.EnvEntry;
import org.dralevik.backbeat.supplier.LocalSessionSupplierHome;
import org.dralevik.chambers.EntityFactory;
import org.dralevik.chambers.EntityFactoryHome;

/**
 * java example.EjbRun deploy.properties request-file blueprints-file entity-xml-file: boots the
 * embedded EJB container with the beans of META-INF/ejb-jar.xml, their env entries set by the
 * deployer's properties (ejb-name.env-entry-name=value), then asks SessionSupplier for the
 * request file and EntityFactory (made with the blueprints file) for the entity XML, and
 * publishes the request file for AsynchSupplier, printing what it publishes in return.
 */
public class EjbRun
{
    public static void main(String[] args) throws Exception
    {
        EjbJar jar;
        try (InputStream in = EjbRun.class.getResourceAsStream("/META-INF/ejb-jar.xml")) {
            jar = ReadDescriptors.readEjbJar(in);
        }
        Properties deployer = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            deployer.load(in);
        }
        // Each key is ejb-name.env-entry-name, cut at the first dot: a bean whose name holds a dot
        // cannot be reached, entry names may hold dots, and a key with no dot makes substring
        // throw.
        for (String key : deployer.stringPropertyNames()) {
            int dot = key.indexOf('.');
            EnterpriseBean bean = jar.getEnterpriseBean(key.substring(0, dot));
            String name = key.substring(dot + 1);
            EnvEntry entry = null;
            for (EnvEntry existing : bean.getEnvEntry()) {
                // An entry matches by its whole name or its last path part, so key
                // SessionSupplier.timeout sets entry timeout or config/timeout; of several matches
                // the last one is set.
                if (existing.getName().equals(name) || existing.getName().endsWith("/" + name)) entry = existing;
            }
            // An entry the descriptor lacks is added, always typed as a String.
            if (entry == null) bean.getEnvEntry().add(new EnvEntry(name, "java.lang.String", deployer.getProperty(key)));
            else entry.setEnvEntryValue(deployer.getProperty(key));
        }
        // With the app name below also "dralevik", the beans' global names start
        // java:global/dralevik/dralevik/.
        jar.setModuleName("dralevik");
        Properties props = new Properties();
        // the container's JMS: ActiveMQ in this JVM, not persistent; AsynchSupplier's topics
        props.put("Default JMS Resource Adapter", "new://Resource?type=ActiveMQResourceAdapter");
        props.put("Default JMS Resource Adapter.BrokerXmlConfig", "broker:(vm://localhost)?useJmx=false&persistent=false");
        props.put("Default JMS Resource Adapter.ServerUrl", "vm://localhost");
        props.put("dralevik-connection-factory", "new://Resource?type=javax.jms.TopicConnectionFactory");
        props.put("dralevik-requests", "new://Resource?type=javax.jms.Topic");
        props.put("dralevik-notifications", "new://Resource?type=javax.jms.Topic");
        props.put(EJBContainer.APP_NAME, "dralevik");
        props.put(EJBContainer.MODULES, jar);
        EJBContainer container = EJBContainer.createEJBContainer(props);
        try {
            // the local view: its result (a sent MimeMessage, say) needs no serialising
            LocalSessionSupplierHome suppliers = (LocalSessionSupplierHome)container.getContext().lookup(
                "java:global/dralevik/dralevik/SessionSupplier!" + LocalSessionSupplierHome.class.getName());
            System.out.println("SessionSupplier: " + suppliers.create().acquireInformation(args[1]));
            // Over RMI-IIOP the remote home may be a stub that a plain cast would reject, so it is
            // narrowed.
            EntityFactoryHome factories = (EntityFactoryHome)PortableRemoteObject.narrow(container.getContext().lookup(
                "java:global/dralevik/dralevik/EntityFactory!" + EntityFactoryHome.class.getName()), EntityFactoryHome.class);
            EntityFactory factory = factories.create(args[2]);
            System.out.println("EntityFactory: " + factory.convertToEntity(new String(Files.readAllBytes(Paths.get(args[3])))));

            // AsynchSupplier runs on the request published to dralevik-requests
            TopicConnection connection = new ActiveMQConnectionFactory("vm://localhost").createTopicConnection();
            try {
                TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                // Subscribe before publishing: a topic keeps nothing for a subscriber that joins
                // later, so the notice could be missed.
                TopicSubscriber notifications = session.createSubscriber(session.createTopic("dralevik-notifications"));
                connection.start();
                session.createPublisher(session.createTopic("dralevik-requests")).publish(session.createObjectMessage(args[1]));
                // Waits at most 10000 ms; with no notice by then, receive gives null.
                ObjectMessage notice = (ObjectMessage)notifications.receive(10000);
                System.out.println("AsynchSupplier published: " + notice.getObject()
                                   + " (" + notice.getStringProperty("MESSAGE_CATEGORY") + ")");
            } finally {
                // Closed ahead of the container, whose in-JVM broker this connection uses.
                connection.close();
            }
        } finally {
            container.close();
        }
    }
}
