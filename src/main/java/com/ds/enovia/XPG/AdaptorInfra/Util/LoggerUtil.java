package com.ds.enovia.XPG.AdaptorInfra.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging of the adaptor infra.
 */
public class LoggerUtil
{
    /**
     * Return the logger of a server-side class of the adaptor infra.
     * @param clazz
     * @return
     */
    public static Logger getAdaptorInfraServerLogger(Class<?> clazz)
    {
        // One logger per class, so each log line names the class that wrote it.
        return LoggerFactory.getLogger(clazz);
    }
}
