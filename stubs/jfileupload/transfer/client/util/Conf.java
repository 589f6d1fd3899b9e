/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The applet's configuration: its parameters as properties, its page addresses and the UI labels.
 */
public class Conf
{
    private static final Log log = LogFactory.getLog(Conf.class);
    public static final String LABELS = "jfileupload/transfer/client/util/labels.properties";

    private final Properties properties = new Properties();
    private final Properties resources = new Properties();
    private URL codebase = null;
    private URL documentbase = null;

    public Properties getProperties()
    {
        return properties;
    }

    public String getProperty(String name)
    {
        return properties.getProperty(name);
    }

    public void setCodebase(URL codebase)
    {
        this.codebase = codebase;
    }

    public void setDocumentbase(URL documentbase)
    {
        this.documentbase = documentbase;
    }

    /**
     * Creates the named controller, hands it these properties and initialises it; null when that
     * fails.
     */
    public TransferController getTransferController(String className)
    {
        try
        {
            TransferController tc = (TransferController) Class.forName(className).getDeclaredConstructor().newInstance();
            tc.setProperties(properties);
            tc.init();
            return tc;
        }
        catch (ClientException | ReflectiveOperationException e)
        {
            log.error("Cannot create controller " + className, e);
            return null;
        }
    }

    /** Loads the UI labels; a key that is missing answers itself. */
    public void loadResources() throws IOException
    {
        try (InputStream in = Conf.class.getClassLoader().getResourceAsStream(LABELS))
        {
            resources.load(in);
        }
    }

    public String getResource(String key)
    {
        return resources.getProperty(key, key);
    }

    /**
     * With a verbosemode parameter, commons-logging is routed to SimpleLog, whose level the
     * org.apache.commons.logging.simplelog.log.* system properties set for loggers made from then on.
     */
    public void initVerboseMode()
    {
        if (getProperty("verbosemode") != null)
        {
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            LogFactory.releaseAll();
        }
    }
}
