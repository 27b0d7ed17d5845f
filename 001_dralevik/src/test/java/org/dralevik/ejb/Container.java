package org.dralevik.ejb;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;

import org.apache.openejb.config.ReadDescriptors;
import org.apache.openejb.jee.EjbJar;
import org.apache.openejb.jee.EnvEntry;
import org.apache.openejb.jee.SessionBean;

/**
 * The embedded EJB container of the tests, booted once a JVM: the beans of the shipped
 * META-INF/ejb-jar.xml, plus copies of its SessionSupplier configured as the tests' pipelines
 * (env entries set as a deployer sets them).
 */
public final class Container
{
    public static final File dir = new File(System.getProperty("java.io.tmpdir"), "dralevik-ejb-" + ProcessHandle.current().pid());
    public static final File portalOut = new File(dir, "portal-out.txt");
    public static final File portalIn = new File(dir, "portal-in.txt");

    private static EJBContainer container;

    private Container() {}

    static String resource(String name) throws Exception
    {
        return new File(Container.class.getResource(name).toURI()).getPath();
    }

    private static EjbJar shipped() throws Exception
    {
        try (InputStream in = Container.class.getResourceAsStream("/META-INF/ejb-jar.xml")) {
            return ReadDescriptors.readEjbJar(in);
        }
    }

    /** A copy of the shipped SessionSupplier named name, with the env entries given. */
    private static SessionBean supplier(String name, String... env) throws Exception
    {
        SessionBean bean = (SessionBean)shipped().getEnterpriseBean("SessionSupplier");
        bean.setEjbName(name);
        for (int i = 0; i < env.length; i += 2) {
            EnvEntry found = null;
            for (EnvEntry existing : bean.getEnvEntry()) {
                if (existing.getName().equals(env[i]) || existing.getName().endsWith("/" + env[i])) found = existing;
            }
            if (found == null) bean.getEnvEntry().add(new EnvEntry(env[i], "java.lang.String", env[i + 1]));
            else found.setEnvEntryValue(env[i + 1]);
        }
        return bean;
    }

    /** The bean's view of the given interface (a home). */
    public static Object lookup(String bean, Class<?> view) throws Exception
    {
        return context().lookup("java:global/dralevik/dralevik/" + bean + "!" + view.getName());
    }

    public static synchronized Context context() throws Exception
    {
        if (container == null) {
            dir.mkdirs();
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
            Properties props = new Properties();
            jar.setModuleName("dralevik");
            props.put(EJBContainer.APP_NAME, "dralevik");
            props.put(EJBContainer.MODULES, jar);
            container = EJBContainer.createEJBContainer(props);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> container.close()));
        }
        return container.getContext();
    }
}
