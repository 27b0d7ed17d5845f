package org.dralevik.ejb;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.openejb.assembler.classic.Assembler;
import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.ConfigurationFactory;
import org.apache.openejb.config.EjbModule;
import org.apache.openejb.config.PersistenceModule;
import org.apache.openejb.jee.jpa.unit.Persistence;
import org.apache.openejb.loader.SystemInstance;

import org.apache.openejb.config.ReadDescriptors;
import org.apache.openejb.jee.EjbJar;
import org.apache.openejb.jee.EnvEntry;
import org.apache.openejb.jee.EjbLocalRef;
import org.apache.openejb.jee.EnterpriseBean;
import org.apache.openejb.jee.EntityBean;
import org.apache.openejb.jee.PersistenceContextRef;
import org.apache.openejb.jee.PersistenceType;
import org.apache.openejb.jee.jpa.unit.PersistenceUnit;
import org.apache.openejb.jee.EjbRef;
import org.apache.openejb.jee.EjbRefType;
import org.apache.openejb.jee.SessionBean;
import org.apache.openejb.jee.StatelessBean;
import org.dralevik.backbeat.supplier.LocalSessionSupplier;
import org.dralevik.backbeat.supplier.LocalSessionSupplierHome;
import org.dralevik.backbeat.supplier.SessionSupplier;
import org.dralevik.backbeat.supplier.SessionSupplierHome;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The embedded EJB container of the tests, booted once a JVM: the beans of the shipped
 * META-INF/ejb-jar.xml, plus copies of its SessionSupplier configured as the tests' pipelines
 * (env entries set as a deployer sets them).
 */
public final class Container
{
    /**
     * One directory per process, so JVMs running at once keep separate portal files.
     */
    public static final File dir = new File(System.getProperty("java.io.tmpdir"), "dralevik-ejb-" + ProcessHandle.current().pid());
    public static final File portalOut = new File(dir, "portal-out.txt");
    public static final File portalIn = new File(dir, "portal-in.txt");

    /**
     * Null until the first context() call, which boots everything once.
     */
    private static Context context;
    public static GreenMail mail;

    private Container() {}

    static String resource(String name) throws Exception
    {
        // The resource must be a plain file: a missing one gives null here, and a URI inside a jar
        // cannot become a File.
        return new File(Container.class.getResource(name).toURI()).getPath();
    }

    private static EjbJar shipped() throws Exception
    {
        // Parsed afresh on each call, so each copy is its own bean object and configuring one
        // leaves the others and the jar as they were.
        try (InputStream in = Container.class.getResourceAsStream("/META-INF/ejb-jar.xml")) {
            return ReadDescriptors.readEjbJar(in);
        }
    }

    /** An ejb-ref (remote home) or ejb-local-ref (local home) to the bean linked. */
    private static SessionBean ref(SessionBean bean, String name, String link, Class<?> home, Class<?> component)
    {
        // A remote home (an EJBHome) gets an ejb-ref; any other view gets an ejb-local-ref.
        if (javax.ejb.EJBHome.class.isAssignableFrom(home)) {
            EjbRef ref = new EjbRef();
            ref.setEjbRefName(name);
            ref.setEjbRefType(EjbRefType.SESSION);
            ref.setHome(home.getName());
            ref.setRemote(component.getName());
            ref.setEjbLink(link);
            bean.getEjbRef().add(ref);
        } else {
            EjbLocalRef ref = new EjbLocalRef();
            ref.setEjbRefName(name);
            ref.setEjbRefType(EjbRefType.SESSION);
            // Home equal to component means a business-local interface with no home, as for
            // Recording.
            if (home != component) ref.setLocalHome(home.getName());
            ref.setLocal(component.getName());
            ref.setEjbLink(link);
            bean.getEjbLocalRef().add(ref);
        }
        return bean;
    }

    /** The bean's persistence/entity-manager: the readings unit. */
    private static <T extends EnterpriseBean> T withEntityManager(T bean)
    {
        PersistenceContextRef ref = new PersistenceContextRef();
        ref.setPersistenceContextRefName("persistence/entity-manager");
        // Must match the PersistenceUnit built in context().
        ref.setPersistenceUnitName("readings");
        bean.getPersistenceContextRef().add(ref);
        return bean;
    }

    /** A copy of the shipped SessionSupplier named name, with the env entries given. */
    private static SessionBean supplier(String name, String... env) throws Exception
    {
        return configure((SessionBean)shipped().getEnterpriseBean("SessionSupplier"), name, env);
    }

    private static <T extends EnterpriseBean> T configure(T bean, String name, String... env)
    {
        bean.setEjbName(name);
        // env holds name/value pairs; an odd length throws at the last name.
        for (int i = 0; i < env.length; i += 2) {
            EnvEntry found = null;
            for (EnvEntry existing : bean.getEnvEntry()) {
                // An entry matches by full name or by last path segment, so "message-category"
                // also finds "x/message-category"; the last match wins.
                if (existing.getName().equals(env[i]) || existing.getName().endsWith("/" + env[i])) found = existing;
            }
            // Names not shipped are added as Strings; a shipped entry keeps its declared type and
            // only its value changes.
            if (found == null) bean.getEnvEntry().add(new EnvEntry(env[i], "java.lang.String", env[i + 1]));
            else found.setEnvEntryValue(env[i + 1]);
        }
        return bean;
    }

    /** The bean's view of the given interface (a home). */
    public static Object lookup(String bean, Class<?> view) throws Exception
    {
        // Application and module are both named dralevik in context(), hence the doubled name.
        return context().lookup("java:global/dralevik/dralevik/" + bean + "!" + view.getName());
    }

    /**
     * Synchronized so two first callers cannot boot the container twice.
     */
    public static synchronized Context context() throws Exception
    {
        if (context == null) {
            // The directory must exist before the portal input file is written.
            dir.mkdirs();
            // Port 0 picks a free SMTP port; the chosen one is passed to the mail resource below.
            mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
            mail.start();
            // The file portal reads this as its response.
            Files.writeString(portalIn.toPath(), "the portal's response");
            EjbJar jar = shipped();
            String backbeat = "org.dralevik.backbeat.";
            jar.addEnterpriseBean(supplier("XsltSupplier", 
                "outbound-transformer-class-name", backbeat + "transformer.XMLToXMLTransformer",
                "style-sheet-file-name", resource("order.xsl"),
                "response-validator-class-name", RefusingValidator.class.getName()));
            jar.addEnterpriseBean(supplier("PojoSupplier", 
                "inbound-transformer-class-name", backbeat + "transformer.XMLToPOJOTransformer",
                "entity-blueprints-file", resource("blueprints.xml")));
            jar.addEnterpriseBean(supplier("FilePortalSupplier", 
                "request-retriever-class-name", "null",
                "data-portal-class-name", backbeat + "dataportal.ActiveDataPortal",
                "output-conduit-class-name", backbeat + "io.StaticFileOutputConduit",
                "output-file-path", portalOut.getPath(),
                "input-conduit-class-name", backbeat + "io.StaticFileInputConduit",
                "input-file-name", portalIn.getPath()));
            jar.addEnterpriseBean(supplier("WrapperSupplier", 
                "request-retriever-class-name", "org.dralevik.chambers.ObjectUnwrapperRetriever",
                "our-target-class-name", "java.lang.String",
                "our-extraction-method-name", "toUpperCase",
                "our-extraction-method-return-class-name", "java.lang.String",
                "outbound-transformer-class-name", backbeat + "transformer.ObjectWrapperTransformer",
                "wrapper-class-name", Envelope.class.getName(),
                "wrapper-class-setter-method-name", "setContent",
                "wrapper-class-setter-arg-class-name", "java.lang.String",
                "inbound-transformer-class-name", backbeat + "transformer.ObjectUnwrapperTransformer",
                "target-class-name", Envelope.class.getName(),
                "extraction-method-name", "getContent",
                "extraction-method-return-class-name", "java.lang.String"));
            jar.addEnterpriseBean(supplier("TranscriberSupplier", 
                "request-retriever-class-name", "org.dralevik.chambers.EntityTranscriber",
                "entity-blueprints-file", resource("blueprints.xml")));
            // AsynchSupplier is shipped, so it is configured in place under its own name.
            configure(jar.getEnterpriseBean("AsynchSupplier"), "AsynchSupplier", "message-category", "orders");
            jar.addEnterpriseBean(supplier("MailSupplier",
                "request-retriever-class-name", "null",
                "forward-conduit-class-name", backbeat + "io.EmailOutputConduit",
                "from-addr", "supplier@example.com", "to-addr", "buyer@example.com", "cc-addr", "audit@example.com",
                "subject-line", "your order", "message-body", "Dear buyer,"));
            jar.addEnterpriseBean(supplier("BeanMailSupplier",
                "request-retriever-class-name", "org.dralevik.chambers.EntityTranscriber",
                "entity-blueprints-file", resource("blueprints.xml"),
                "inbound-transformer-class-name", backbeat + "transformer.JavaBeanCollectionToEmail",
                "forward-conduit-class-name", backbeat + "io.EmailOutputConduit",
                "from-addr", "supplier@example.com", "subject-line", "notice",
                "to-addr-getter-method", "getRecipient", "to-addr-getter-target", backbeat + "io.Email"));
            // Reaches WrapperSupplier through its remote home; LocalChainSupplier below goes
            // through the local home.
            jar.addEnterpriseBean(ref(supplier("ChainSupplier", "request-retriever-class-name", "null",
                "forward-conduit-class-name", backbeat + "io.SessionBeanMethodConduit", "method-name", "acquireInformation"),
                "ejb/home-interface-ref", "WrapperSupplier", SessionSupplierHome.class, SessionSupplier.class));
            jar.addEnterpriseBean(ref(supplier("LocalChainSupplier", "request-retriever-class-name", "null",
                "forward-conduit-class-name", backbeat + "io.LocalSessionBeanMethodConduit", "method-name", "acquireInformation"),
                "ejb/home-interface-ref", "WrapperSupplier", LocalSessionSupplierHome.class, LocalSessionSupplier.class));
            // Recorder is reached through its business-local interface by Chain30Supplier and
            // Ping30Supplier.
            StatelessBean recorder = new StatelessBean("Recorder", RecorderBean.class.getName());
            recorder.addBusinessLocal(Recording.class);
            jar.addEnterpriseBean(recorder);
            jar.addEnterpriseBean(ref(supplier("Chain30Supplier", "request-retriever-class-name", "null",
                "forward-conduit-class-name", backbeat + "io.SessionBeanMethodConduit30", "method-name", "record",
                "method-parameter-types", "java.lang.String"),
                "local-session-bean-ref", "Recorder", Recording.class, Recording.class));
            jar.addEnterpriseBean(ref(supplier("Ping30Supplier", "request-retriever-class-name", "null",
                "forward-conduit-class-name", backbeat + "io.SessionBeanMethodConduit30", "method-name", "ping"),
                "local-session-bean-ref", "Recorder", Recording.class, Recording.class));
            jar.addEnterpriseBean(supplier("MethodSupplier", "request-retriever-class-name", "null",
                "data-portal-class-name", backbeat + "dataportal.ActiveDataPortal",
                "output-conduit-class-name", backbeat + "io.MethodOutputConduit",
                "target-class-name", RecorderBean.class.getName(), "target-method-name", "note"));
            jar.addEnterpriseBean(supplier("EntitySupplier", "request-retriever-class-name", "null",
                "inbound-transformer-class-name", backbeat + "transformer.XMLToEntityTransformer",
                "entity-blueprints-file", resource("blueprints.xml")));
            // the deployer's entities: Reading rows (JPA) and an entity bean over them
            EntityBean readings = new EntityBean("ReadingEntity", ReadingEntityBean.class.getName(), PersistenceType.BEAN);
            // Bean-managed, with a Long primary key and not reentrant.
            readings.setLocalHome(ReadingHome.class.getName());
            readings.setLocal(ReadingLocal.class.getName());
            readings.setPrimKeyClass(Long.class.getName());
            readings.setReentrant(false);
            // Being bean-managed, it reads its rows through the readings unit itself.
            jar.addEnterpriseBean(withEntityManager(readings));
            StatelessBean seeder = new StatelessBean("Seeder", SeederBean.class.getName());
            seeder.addBusinessLocal(Seeding.class);
            jar.addEnterpriseBean(withEntityManager(seeder));
            jar.addEnterpriseBean(withEntityManager(ref(supplier("QuerySupplier",
                "request-retriever-class-name", "org.dralevik.chambers.DynaQueryRetriever"),
                "ejb/home-interface-name", "ReadingEntity", ReadingHome.class, ReadingLocal.class)));
            jar.addEnterpriseBean(withEntityManager(ref(supplier("ReadingSupplier",
                "request-retriever-class-name", "org.dralevik.chambers.EntityBeanRetriever",
                "entity-retriever-finder-interface-name", "findByCode", "entity-retriever-pk-class-name", "java.lang.String"),
                "ejb/home-interface-name", "ReadingEntity", ReadingHome.class, ReadingLocal.class)));
            jar.addEnterpriseBean(withEntityManager(ref(supplier("IdSupplier", "request-retriever-class-name", "null",
                "inbound-transformer-class-name", backbeat + "transformer.IDToEntityTransformer",
                "entity-retriever-finder-interface-name", "findByCode", "entity-retriever-pk-class-name", "java.lang.String"),
                "ejb/home-interface-name", "ReadingEntity", ReadingHome.class, ReadingLocal.class)));
            // EntityFactory's dynaQuery reads the deployer's entities
            SessionBean factory = (SessionBean)jar.getEnterpriseBean("EntityFactory");
            // The shipped env entry is dropped so that name is bound only by the ejb-local-ref
            // added next.
            factory.getEnvEntry().removeIf(entry -> entry.getName().endsWith("ejb/home-interface-name"));
            withEntityManager(ref(factory, "ejb/home-interface-name", "ReadingEntity", ReadingHome.class, ReadingLocal.class));
            PersistenceUnit unit = new PersistenceUnit("readings");
            unit.addClass(Reading.class);
            // OpenJPA builds the Reading tables, with foreign keys, at deployment.
            unit.setProperty("openjpa.jdbc.SynchronizeMappings", "buildSchema(ForeignKeys=true)");
            Properties props = new Properties();
            // the container's JMS: ActiveMQ in this JVM, not persistent
            props.put("Default JMS Resource Adapter", "new://Resource?type=ActiveMQResourceAdapter");
            props.put("Default JMS Resource Adapter.BrokerXmlConfig", "broker:(vm://localhost)?useJmx=false&persistent=false");
            props.put("Default JMS Resource Adapter.ServerUrl", "vm://localhost");
            props.put("dralevik-connection-factory", "new://Resource?type=javax.jms.TopicConnectionFactory");
            props.put("dralevik-requests", "new://Resource?type=javax.jms.Topic");
            props.put("dralevik-notifications", "new://Resource?type=javax.jms.Topic");
            props.put("mail", "new://Resource?type=javax.mail.Session");
            // A "mail." prefix sets a property of the mail resource: mail.mail.smtp.host sets
            // mail.smtp.host.
            props.put("mail.mail.smtp.host", "127.0.0.1");
            props.put("mail.mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
            props.put("mail.mail.transport.protocol", "smtp");
            // The module name is the middle part of the java:global names lookup() builds.
            jar.setModuleName("dralevik");
            props.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
            // Only the jar built here is deployed, not descriptors found on the classpath.
            props.put("openejb.deployments.classpath", "false");
            // Creating the context boots the embedded container, which puts the Assembler used
            // below in SystemInstance; this must come first.
            context = new InitialContext(props);
            AppModule app = new AppModule(Container.class.getClassLoader(), "dralevik");
            app.getEjbModules().add(new EjbModule(jar));
            app.addPersistenceModule(new PersistenceModule("readings", new Persistence(unit)));
            // Lookups through context succeed only once this deployment is done.
            SystemInstance.get().getComponent(Assembler.class).createApplication(
                new ConfigurationFactory().configureApplication(app));
            // GreenMail is stopped at JVM exit.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> mail.stop()));
        }
        return context;
    }
}
