package com.ds.enovia.XPG.AdaptorInfra.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the adaptor infra, read once from the file XPGAdaptorInfra.properties on the classpath.
 */
public class XPGAdaptorInfraConfigLoader
{
    /** Name of the settings file on the classpath. */
    private static final String CONFIG_FILE_NAME = "XPGAdaptorInfra.properties";

    /**
     * Set only by a getInstance call that read the file. A failed read leaves it null, so the next
     * call tries again.
     */
    private static XPGAdaptorInfraConfigLoader sInstance = null;

    private final Properties properties = new Properties();

    private XPGAdaptorInfraConfigLoader() throws IOException
    {
        // getResourceAsStream gives null rather than throwing when the file is not on the
        // classpath; that case becomes the IOException below.
        try (InputStream in = XPGAdaptorInfraConfigLoader.class.getClassLoader().getResourceAsStream(CONFIG_FILE_NAME))
        {
            if (null == in)
            {
                throw new IOException("Settings file " + CONFIG_FILE_NAME + " not found on the classpath.");
            }
            properties.load(in);
        }
    }

    /**
     * Return the settings, reading the file on the first call.
     * @return
     * @throws IOException
     */
    public static synchronized XPGAdaptorInfraConfigLoader getInstance() throws IOException
    {
        // Synchronized, so concurrent first calls read the file only once.
        if (null == sInstance)
        {
            sInstance = new XPGAdaptorInfraConfigLoader();
        }
        return sInstance;
    }

    /**
     * Return the value of a setting, or null when it is not set.
     * @param key
     * @return
     */
    public String getProperty(String key)
    {
        return properties.getProperty(key);
    }
}
