package weblogic.corba.client;

import java.io.File;

/** A self-signed key store for 127.0.0.1 (also its subject alternative name, which HTTPS host name
 *  verification checks), made with keytool, as the JVM's key and trust store. */
public final class TestKeys
{
    private static boolean installed;

    private TestKeys() {}

    /**
     * Synchronized with the flag, so the key store is made and installed only once per JVM.
     */
    public static synchronized void install() throws Exception
    {
        if (installed) return;
        File keys = new File(System.getProperty("java.io.tmpdir"), "standin-" + ProcessHandle.current().pid() + ".p12");
        // The process id keeps parallel test JVMs apart, and the old file is removed first because
        // keytool will not add an alias the store already holds.
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "2",
            "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        keys.deleteOnExit();
        // The same file serves as key store and trust store, so the self-signed certificate is
        // trusted.
        for (String store : new String[] { "keyStore", "trustStore" }) {
            System.setProperty("javax.net.ssl." + store, keys.getPath());
            System.setProperty("javax.net.ssl." + store + "Password", "changeit");
        }
        installed = true;
    }
}
